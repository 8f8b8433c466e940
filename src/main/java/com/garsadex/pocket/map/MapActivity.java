package com.garsadex.pocket.map;

// SKELETON
public class MapActivity {
}
