package com.velbevik.dao;

public interface BitmapLoader {
}
