package com.velbevik.view;

public abstract class BaseProgressActivity extends BaseMainMtripActivity
{
}
