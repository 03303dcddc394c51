/*
 * Holds fixed lists of generated labels and picks one of two localized messages by how far apart
 * two scores are.
 */
package com.seltevik.kaleri

import kotlin.math.abs

object ScoreEvaluator {

    // Each entry holds the literal text "${it + 1}" after its prefix
    val ips = List(10) { "IP-${"$" + "{it + 1}"}" }
    val countries = List(20) { "Country-${"$" + "{it + 1}"}" }
    val timeZones = List(30) { "TZ-${"$" + "{it + 1}"}" }
    val systemLanguages = List(50) { "Lang-${"$" + "{it + 1}"}" }

    fun evaluateScore(score1: Int, score2: Int): String {
        // abs makes the argument order irrelevant. For example, 50 vs 29 gives a gap of 21, which
        // picks the winner string, while 40 vs 20 gives exactly 20, which picks the dialog string.
        return if (abs(score1 - score2) > 20) {
            App.context.getString(R.string.score_evaluator_winner)
        } else {
            App.context.getString(R.string.score_evaluator_dialog)
        }
    }

}
