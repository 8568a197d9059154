package core.utils

import com.displee.cache.CacheLibrary

object CacheUtils {
    /** The library of the cache the open editors write to; set when an editor opens. */
    lateinit var library: CacheLibrary
}
