package com.weldenor.trading.lot.app.plot

/**
 * Probability distribution types for random sampling.
 */
enum class DistributionType {
    /** Uniform distribution: all values in range are equally likely */
    UNIFORM,

    /** Normal (Gaussian) distribution: bell curve around mean */
    NORMAL,

    /** Student-t distribution: heavy-tailed */
    STUDENT_T,

    /** Right half-normal distribution */
    HALF_NORMAL_RIGHT,

    /** Left truncated distribution */
    TRUNCATED_LEFT
}
