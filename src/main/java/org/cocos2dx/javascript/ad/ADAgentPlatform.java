/*
 * Ad platforms an agent can belong to; GDT and KUAI_SHOU pick its callback script prefix.
 */
package org.cocos2dx.javascript.ad;

public enum ADAgentPlatform {
    UNKNOWN, GDT, KUAI_SHOU
}
