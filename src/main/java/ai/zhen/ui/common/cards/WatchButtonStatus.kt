/*
 * Button states that WatchCompanyHandler.statusOf reports for each company name.
 */
package ai.zhen.ui.common.cards

enum class WatchButtonStatus { IDLE, SUBMITTING, WATCHED }
