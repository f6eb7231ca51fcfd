package com.velbevik.view.component.navigation;

public abstract class CyclicSelector<T>
{
}
