/*
 * Contract for applying restriction, application, kiosk and hardware policies; each call suspends
 * and reports its result as an Operation.
 */
package com.prileria.mdm.policy

import com.prileria.mdm.domain.ApplicationPolicy
import com.prileria.mdm.domain.KioskPolicy
import com.prileria.mdm.domain.Operation

interface PolicyPort {
    suspend fun restriction(name: String, blocked: Boolean): Operation
    suspend fun application(policy: ApplicationPolicy): Operation
    suspend fun kiosk(policy: KioskPolicy): Operation
    suspend fun hardware(name: String, allowed: Boolean): Operation
}
