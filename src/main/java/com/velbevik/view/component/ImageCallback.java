package com.velbevik.view.component;

public interface ImageCallback
{
}
