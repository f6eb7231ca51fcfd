package com.velbevik.view.fragment;

public class BaseFragment extends android.support.v4.app.DialogFragment
{
}
