/*
 * Adds no members, so it behaves exactly as the inherited NavigatorService.
 */
package org.zenvevex.neshan.services.navigator;

import navigator.service.NavigatorService;

public class TehranNavigatorService3 extends NavigatorService {
}
