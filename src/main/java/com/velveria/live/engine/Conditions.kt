package com.velveria.live.engine

import com.velveria.live.events.LiveEvent

/**
 * Évaluateur de conditions avancées pour les Triggers.
 * Syntaxe :
 *
 *   champ opérateur valeur   enchaînés par  &&  ou ||  (&& prioritaire sur ||)
 *
 * Champs :   comment, message, nickname, name, gift, giftName, coins, amount,
 *            diamond, diamondCount, count, giftCount, repeatCount, likes, likeCount,
 *            viewers, viewerCount, total, value, user, uniqueId, platform
 * Opérateurs : == != > < >= <=   et   ~  (contient, insensible à la casse, texte)
 * Exemples :  coins >= 5 && gift ~ rose
 *             comment ~ lol || comment ~ mdr
 *             repeatCount >= 3
 * Vide = toujours vrai.
 */
object Conditions {

    /**
     * >= and <= come before > and < so "coins >= 5" isn't read as > with value "= 5". Field names
     * are letters only.
     */
    private val clause = Regex(
        """^\s*([A-Za-z]+)\s*(>=|<=|==|!=|>|<|~)\s*(.+?)\s*$"""
    )

    /** Vrai si l'expression est vide ou syntaxiquement correcte. */
    fun valid(expr: String): Boolean = expr.isBlank() || expr.split("||").all { or ->
        or.split("&&").all { clause.matches(it.trim()) }
    }

    /** Évalue l'expression contre l'événement. Vide = vrai. */
    fun eval(expr: String, e: LiveEvent): Boolean {
        if (expr.isBlank()) return true
        // Splitting on || before && gives && priority. The split is plain text, so a value holding
        // && or || gets cut.
        return expr.split("||").any { or ->
            or.split("&&").all { one(it.trim(), e) }
        }
    }

    private fun field(name: String, e: LiveEvent): Any? = when (name.lowercase()) {
        "comment", "message"            -> e.comment
        "nickname", "name"              -> e.nickname
        "gift", "giftname"              -> e.gift
        "count", "giftcount", "repeatcount" -> e.count
        "coins", "amount", "diamond", "diamondcount" -> e.coins
        "likes", "likecount"            -> e.count
        "viewers", "viewercount"        -> e.viewers
        "total", "value"                -> e.totalValue
        "user", "uniqueid"              -> e.user
        "platform"                      -> e.platform.label
        else                            -> null
    }

    private fun one(c: String, e: LiveEvent): Boolean {
        val m = clause.matchEntire(c) ?: return false
        val (name, op, raw) = m.destructured
        // An unknown field or a null value makes the clause false.
        val left = field(name, e) ?: return false
        val right = raw.trim().removeSurrounding("\"").removeSurrounding("'")
        // Numbers compare as Double; a non-numeric value or the ~ operator yields false.
        return if (left is Number) {
            val l = left.toDouble(); val r = right.toDoubleOrNull() ?: return false
            when (op) {
                ">" -> l > r; "<" -> l < r; ">=" -> l >= r; "<=" -> l <= r
                "==" -> l == r; "!=" -> l != r; else -> false
            }
        } else {
            // Text supports only ==, != and ~, all case-insensitive; ordering operators yield
            // false.
            val l = left.toString()
            when (op) {
                "==" -> l.equals(right, true)
                "!=" -> !l.equals(right, true)
                "~"  -> l.contains(right, ignoreCase = true)
                else -> false
            }
        }
    }
}
