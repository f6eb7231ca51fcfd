package com.velbevik.view.component;

public class CircleImageView extends android.widget.ImageView
{
}
