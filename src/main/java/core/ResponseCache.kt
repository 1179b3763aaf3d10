package core

/** Responses kept between sessions. */
interface ResponseCache
