package com.garsadex.pocket.workattendance.wedgit;

// SKELETON
public class SignInHelper {
}
