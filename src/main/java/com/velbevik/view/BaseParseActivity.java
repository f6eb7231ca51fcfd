package com.velbevik.view;

/** Base of the app's main screens (below BaseMtripActivity); the events, dialogs and downloads come from BaseMainMtripActivity. */
public abstract class BaseParseActivity extends BaseMainMtripActivity
{
}
