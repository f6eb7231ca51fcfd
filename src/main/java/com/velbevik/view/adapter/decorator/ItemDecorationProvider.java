package com.velbevik.view.adapter.decorator;

public interface ItemDecorationProvider
{
}
