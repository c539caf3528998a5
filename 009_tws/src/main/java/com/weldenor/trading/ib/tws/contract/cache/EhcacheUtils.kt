/*
 * Builds Ehcache managers and caches: createCacheManager returns a manager that is heap-only or
 * has a disk persistence directory, depending on the CachePolicy, and createEhCache registers a
 * named cache on it. Each cache gets the caller's serializers, a heap entry limit, an optional
 * disk tier and a 14-day time-to-live.
 */
package com.weldenor.trading.ib.tws.contract.cache

import kotlin.time.Duration.Companion.days
import org.ehcache.Cache
import org.ehcache.CacheManager
import org.ehcache.config.builders.CacheConfigurationBuilder
import org.ehcache.config.builders.CacheManagerBuilder
import org.ehcache.config.builders.ExpiryPolicyBuilder
import org.ehcache.config.builders.ResourcePoolsBuilder
import org.ehcache.config.units.EntryUnit
import org.ehcache.config.units.MemoryUnit
import org.ehcache.spi.serialization.Serializer

fun createCacheManager(cachePolicy: CachePolicy): CacheManager {
    val cacheManagerBuilder =
        when(cachePolicy) {
        is CachePolicy.InMemory -> {
            CacheManagerBuilder.newCacheManagerBuilder()
        }

        is CachePolicy.Persistent -> {
            CacheManagerBuilder.newCacheManagerBuilder()
                .with(CacheManagerBuilder.persistence(cachePolicy.directory))
        }
    }
    // Passing true initializes the manager before returning it, so createCache can be called on it
    // at once.
    return cacheManagerBuilder.build(true)
}


fun <KEY, VALUE> createEhCache(
    cacheManager: CacheManager,
    cacheName: String,
    ehCacheKeySerializer: Serializer<KEY>,
    ehCacheValueSerializer: Serializer<VALUE>,
    keyJavaClass: Class<KEY>,
    valueJavaClass: Class<VALUE>,
    heapEntries: Long,
    diskSizeMB: Long?
): Cache<KEY, VALUE> {
        var resourcePoolsBuilder = ResourcePoolsBuilder.newResourcePoolsBuilder().heap(heapEntries, EntryUnit.ENTRIES)
        // A null diskSizeMB leaves the cache heap-only. Otherwise the trailing true makes the disk
        // tier persistent.
        if (diskSizeMB != null) {
            resourcePoolsBuilder = resourcePoolsBuilder.disk(
                diskSizeMB,
                MemoryUnit.MB,
                true
            )
        }
        val resourcePools = resourcePoolsBuilder.build()

        // Expiry is measured from when an entry is written: 14 days is 1,209,600 seconds.
        val cacheConfig = CacheConfigurationBuilder.newCacheConfigurationBuilder(
            keyJavaClass,
            valueJavaClass,
            resourcePools
        )
            .withKeySerializer(ehCacheKeySerializer)
            .withValueSerializer(ehCacheValueSerializer)
            .withExpiry(ExpiryPolicyBuilder.timeToLiveExpiration(java.time.Duration.ofSeconds(14.days.inWholeSeconds)))
            .build()

        // Ehcache rejects a cache name that is already in use on this manager.
        return cacheManager.createCache(
            cacheName,
            cacheConfig
        )

}
