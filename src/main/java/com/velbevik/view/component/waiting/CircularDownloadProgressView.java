package com.velbevik.view.component.waiting;

public class CircularDownloadProgressView extends android.view.View
{
}
