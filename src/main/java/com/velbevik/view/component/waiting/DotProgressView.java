package com.velbevik.view.component.waiting;

public class DotProgressView extends android.view.View
{
}
