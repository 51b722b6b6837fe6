package com.solvevia.kingidsdk;

/** Quick login screen: the page of KingIdAuthentication.quickLogin, ended like the sign-in screen. */
public class KingIdQuickLoginActivity extends KingIdAuthenActivity {
}
