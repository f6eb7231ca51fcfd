package com.velbevik.view.account;

/**
 * The login screen of the app, opened by Navigator.openTravelLogin with its mode.
 */
public class TravelLoginActivity extends BaseLoginActivity {
}
