package com.velbevik.dao;

public class PhotoDao {
}
