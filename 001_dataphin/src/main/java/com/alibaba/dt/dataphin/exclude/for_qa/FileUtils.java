/*
 * One static helper that loads a JSON file into an object of a given class; the whole file is read
 * into memory at once, and read errors reach the caller as IOException.
 */
package com.alibaba.dt.dataphin.exclude.for_qa;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * 文件读取工具
 */
public class FileUtils {

    /**
     * 以UTF-8读取JSON文件, 转为指定类的对象
     */
    public static <T> T readFile2JsonObject(Class<T> clazz, String filePath) throws IOException {
        String text = new String(Files.readAllBytes(Paths.get(filePath)), StandardCharsets.UTF_8);
        return JSON.parseObject(text, clazz);
    }
}
