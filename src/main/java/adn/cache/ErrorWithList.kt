package adn.cache

import errors.AdError
import errors.ErrorCode

/**
 * The error code passes to AdError unchanged.
 */
class ErrorWithList(override val error: ErrorCode, list: List<*>? = null) : AdError(error)
