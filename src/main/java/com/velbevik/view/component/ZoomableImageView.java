package com.velbevik.view.component;

public class ZoomableImageView extends android.widget.ImageView
{
}
