package com.velbevik.view.component;

public class BannerGallery extends android.widget.FrameLayout
{
}
