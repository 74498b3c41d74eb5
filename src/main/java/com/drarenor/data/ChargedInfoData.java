/*
 * Plain holder for an expert account id with anal_id and anal_nick.
 */
package com.drarenor.data;

public class ChargedInfoData {

    public String expert_accnt_id;
    public String anal_id;
    public String anal_nick;
}
