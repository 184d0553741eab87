/*
 * Holds a shared compile-time string constant, inlined at each use site.
 */
package com.calbevex.iplan.app

const val AnniversaryRemarkResult = "anniversaryRemark"
