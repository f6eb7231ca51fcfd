package com.velbevik.dao.entity;

public class DownloadItem {
}
