package com.velbevik.view.adapter.decorator;

public class HorizentalSeperatorDecorator
{
}
