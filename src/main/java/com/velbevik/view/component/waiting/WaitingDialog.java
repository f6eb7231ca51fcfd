package com.velbevik.view.component.waiting;

public class WaitingDialog
{
}
