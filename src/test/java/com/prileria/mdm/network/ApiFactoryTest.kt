/*
 * Checks ApiFactory.normalizedBase. It trims spaces and adds the trailing slash, and throws
 * IllegalArgumentException for plain HTTP, user info, a query string, or a path not ending in
 * api/v1.
 */
package com.prileria.mdm.network

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ApiFactoryTest {
    @Test
    fun `the server URL must be plain HTTPS ending in api v1`() {
        assertEquals("https://mdm.example/api/v1/", ApiFactory.normalizedBase(" https://mdm.example/api/v1 "))
        listOf("http://mdm.example/api/v1/", "https://user:pw@mdm.example/api/v1/", "https://mdm.example/api/v1/?a=1", "https://mdm.example/api/")
            .forEach { url -> assertThrows(url, IllegalArgumentException::class.java) { ApiFactory.normalizedBase(url) } }
    }
}
