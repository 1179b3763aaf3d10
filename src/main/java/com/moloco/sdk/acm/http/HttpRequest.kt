package com.moloco.sdk.acm.http

/** An HTTP request that an [HttpRequestHandler] handles. */
class HttpRequest
