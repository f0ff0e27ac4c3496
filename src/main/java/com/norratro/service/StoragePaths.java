package com.norratro.service;

/**
 * Where the SDK keeps its files. Set at SDK start-up; ends in "/".
 */
public class StoragePaths {
    public static String rootPath = "";
}
