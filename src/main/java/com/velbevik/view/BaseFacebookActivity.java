package com.velbevik.view;

public abstract class BaseFacebookActivity extends BaseMtripActivity
{
}
