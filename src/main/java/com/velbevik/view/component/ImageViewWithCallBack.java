package com.velbevik.view.component;

public class ImageViewWithCallBack extends android.widget.ImageView
{
}
