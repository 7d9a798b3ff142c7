package com.up366.judicial.logic.account;

import com.up366.judicial.db.model.mine.Transaction;

import java.util.List;

/**
 * The getMyTransactionUrl response parsed by fastjson. code and info sit at the top level ("0"
 * means success) next to the transaction "lists".
 */
public class UrlMyTransaction {

    private String code;
    private String info;
    private List<Transaction> lists;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public List<Transaction> getLists() {
        return lists;
    }

    public void setLists(List<Transaction> lists) {
        this.lists = lists;
    }

    @Override
    public String toString() {
        return "UrlMyTransaction [code=" + code + ", info=" + info + ", lists=" + lists + "]";
    }

}
