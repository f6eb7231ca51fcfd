package com.velbevik.dao;

public class SqlFragments {
}
