package com.velbevik.view;

public abstract class BaseParseActivity extends BaseMainMtripActivity
{
}
