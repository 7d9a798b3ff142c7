// Stands in for xUtils 2 (com.lidroid.xutils): names a cache file after its key.
package com.lidroid.xutils.cache;

public interface FileNameGenerator {

    String generate(String key);
}
