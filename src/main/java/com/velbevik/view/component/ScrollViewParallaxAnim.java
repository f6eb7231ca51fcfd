package com.velbevik.view.component;

public class ScrollViewParallaxAnim extends android.widget.ScrollView
{
}
