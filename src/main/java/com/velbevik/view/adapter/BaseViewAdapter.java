package com.velbevik.view.adapter;

public abstract class BaseViewAdapter
{
}
