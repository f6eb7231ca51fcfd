// Stand-in for the Facebook SDK (facebook-core/login/share): nobody signs in here and nothing is posted; a successful login (never made here).
package com.facebook.login;

public class LoginResult {
}
