/*
 * Selects a cloud space by passing only its id to the repository's selectSpace.
 */
package com.calbevex.iplan.feature.account

import com.calbevex.iplan.data.CloudSpace
import com.calbevex.iplan.data.CoreRepository

suspend fun CoreRepository.selectCloudSpace(space: CloudSpace) = selectSpace(space.id)
