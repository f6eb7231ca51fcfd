package com.velbevik.view.component;

public class ImageLoader
{
}
