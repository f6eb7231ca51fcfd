package com.velbevik.dao.poi;

public class PoiDao {
}
