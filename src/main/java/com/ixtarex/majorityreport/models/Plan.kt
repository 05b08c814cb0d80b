/*
 * Describes a plan by name, Float amount and interval string.
 */
package com.ixtarex.majorityreport.models

data class Plan(
    val name: String,
    val amount: Float,
    val interval: String
)
