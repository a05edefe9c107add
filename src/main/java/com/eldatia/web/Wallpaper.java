/*
 * Reuses the core wallpaper unchanged as a class in this package.
 */
package com.eldatia.web;

public class Wallpaper extends com.eldatia.core.Wallpaper {

}
