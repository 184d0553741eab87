/*
 * Loads holiday and working-day entries for a set of years, keyed by epoch day, but only when the
 * device's default time zone is one of a fixed list. For each year it reads a cached JSON file. It
 * refetches from each base address in turn when the cache is missing, unreadable or a week old and
 * that year has not been tried within the hour. Downloaded text must pass decode before it
 * replaces the cache file. A mutex serializes calls, guarding the shared lastAttempt map and the
 * cache files, and shared hands out one instance per process.
 */
package com.calbevex.iplan.feature.calendar

import android.content.Context
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeParseException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Built only through shared, which passes the application context, so no activity is retained.
 */
class CalendarHolidayRepository private constructor(context: Context) {
    private val directory = File(context.applicationContext.cacheDir, "calendar-holidays")
    private val json = Json { ignoreUnknownKeys = true }
    private val enabledZones = setOf(
        "Asia/Shanghai",
        "Asia/Urumqi",
        "Asia/Chongqing",
        "Asia/Chungking",
        "Asia/Harbin",
        "Asia/Kashgar",
        "PRC"
    )
    private val setting = File(context.applicationContext.filesDir, "holiday-server.txt")
    private val defaultPrefixes = listOf(
        "https://cdn.jsdelivr.net/gh/NateScarlet/holiday-cn@master/",
        "https://raw.githubusercontent.com/NateScarlet/holiday-cn/master/"
    )

    /**
     * The addresses the yearly files are fetched from. A base address written in
     * <filesDir>/holiday-server.txt (e.g. the stand-in stubs/holidays on this machine) replaces them.
     */
    private val prefixes: List<String>
        get() = setting.takeIf(File::exists)?.readText()?.trim()?.takeIf(String::isNotEmpty)
            ?.let { listOf(it.removeSuffix("/") + "/") } ?: defaultPrefixes
    private val gate = Mutex()
    /**
     * Holds the elapsedRealtime of the last network attempt per year. It lives only in memory, so
     * a new process may retry at once, and it is touched only under gate.
     */
    private val lastAttempt = mutableMapOf<Int, Long>()

    suspend fun load(years: Set<Int>): Map<Long, CalendarHoliday> = gate.withLock {
        withContext(Dispatchers.IO) {
            // The early return leaves the cache directory untouched.
            if (ZoneId.systemDefault().id !in enabledZones) return@withContext emptyMap()
            directory.mkdirs()
            val result = mutableMapOf<Long, CalendarHoliday>()
            val currentYear = LocalDate.now().year
            // Only years from 2007 through next year pass, so in 2025 a request for 2006 and 2027
            // yields just 2026. Sorting matters because a year's file may list dates of the
            // previous year, and the later year's entry then wins in result.
            years.filter { it in 2007..currentYear + 1 }.sorted().forEach { year ->
                currentCoroutineContext().ensureActive()
                val file = File(directory, "$year.json")
                var dataset = file.takeIf { it.exists() }?.let {
                    // A corrupt or mismatched cache file decodes to null and is treated as
                    // missing, forcing a fetch.
                    runCatching { decode(year, it.readText()) }.getOrNull()
                }
                val now = SystemClock.elapsedRealtime()
                // One hour on the monotonic clock, so changing the wall clock cannot bypass or
                // extend the wait.
                val retryAllowed = lastAttempt[year] == null || now - lastAttempt[year]!! >= 3_600_000L
                // Seven days measured against the file's modification time on the wall clock.
                val cacheStale = dataset == null || System.currentTimeMillis() - file.lastModified() >= 7L * 24 * 60 * 60 * 1_000
                // If the fetch fails, the stale dataset read above is still returned.
                if (retryAllowed && cacheStale) {
                    var successful = false
                    prefixes.forEach { prefix ->
                        if (successful) return@forEach
                        currentCoroutineContext().ensureActive()
                        val connection = (URL(prefix + "$year.json").openConnection() as HttpURLConnection)
                        try {
                            connection.connectTimeout = 12_000
                            connection.readTimeout = 12_000
                            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                                val bytes = connection.inputStream.use { input ->
                                    val output = ByteArrayOutputStream()
                                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                                    var size = 0
                                    while (true) {
                                        currentCoroutineContext().ensureActive()
                                        val read = input.read(buffer)
                                        if (read < 0) break
                                        size += read
                                        // The 512 KiB cap is checked while reading, so an
                                        // oversized body aborts early; require throws
                                        // IllegalArgumentException, caught below.
                                        require(size <= 512 * 1024)
                                        output.write(buffer, 0, read)
                                    }
                                    output.toByteArray()
                                }
                                require(bytes.size <= 512 * 1024)
                                val text = bytes.toString(Charsets.UTF_8)
                                // Decoding before writing means invalid text never overwrites a
                                // valid cache.
                                dataset = decode(year, text)
                                val temporary = File(directory, "$year.tmp")
                                temporary.writeText(text)
                                // Writing to a temporary file first keeps a half-written file from
                                // being read as the cache; copying is the fallback when rename
                                // fails.
                                if (!temporary.renameTo(file)) {
                                    temporary.copyTo(file, overwrite = true)
                                    temporary.delete()
                                }
                                successful = true
                            }
                        } catch (e: IOException) {
                            // Offline, timeout, oversized, changed, or malformed responses leave the cache untouched.
                        } catch (e: IllegalArgumentException) {
                        } catch (e: DateTimeParseException) {
                        } finally {
                            connection.disconnect()
                        }
                    }
                    // A cancelled attempt returns here without recording the time, so it can retry
                    // immediately.
                    currentCoroutineContext().ensureActive()
                    // Recorded even when every address failed, limiting retries for that year to
                    // one per hour.
                    lastAttempt[year] = now
                }
                dataset?.days?.forEach { day ->
                    val epochDay = LocalDate.parse(day.date).toEpochDay()
                    result[epochDay] = CalendarHoliday(epochDay, day.isOffDay, day.name)
                }
            }
            result
        }
    }

    /**
     * Throws IllegalArgumentException or DateTimeParseException unless the year matches, papers is
     * non-empty, there are 1 to 400 days, each date falls in the requested year or the year
     * before, and no date repeats.
     */
    private fun decode(requestedYear: Int, value: String): Dataset {
        val dataset = json.decodeFromString<Dataset>(value)
        require(dataset.year == requestedYear)
        require(dataset.papers.isNotEmpty())
        require(dataset.days.isNotEmpty() && dataset.days.size <= 400)
        dataset.days.forEach { day ->
            val year = LocalDate.parse(day.date).year
            require(year in requestedYear - 1..requestedYear)
        }
        require(dataset.days.map { it.date }.distinct().size == dataset.days.size)
        return dataset
    }

    @Serializable
    private data class Dataset(val year: Int, val papers: List<String>, val days: List<Day>)

    @Serializable
    private data class Day(val date: String, val name: String, val isOffDay: Boolean)

    companion object {
        @Volatile private var instance: CalendarHolidayRepository? = null

        /**
         * Double-checked locking on the volatile field creates at most one instance even under
         * concurrent first calls.
         */
        fun shared(context: Context): CalendarHolidayRepository = instance ?: synchronized(this) {
            instance ?: CalendarHolidayRepository(context.applicationContext).also { instance = it }
        }
    }
}
