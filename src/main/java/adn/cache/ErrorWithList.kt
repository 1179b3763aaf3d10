package adn.cache

import errors.AdError
import errors.ErrorCode

/**
 * The error code passes to AdError unchanged; list keeps the VAST error URLs gathered so far.
 */
class ErrorWithList(override val error: ErrorCode, val list: List<*>? = null) : AdError(error)
