/*
 * Holds a row's reference name, set once at construction; the no-argument constructor leaves it
 * null.
 */
package com.talletia.powersavemode.common.datatype;

public class CommonListItem {
    private String refName;

    public CommonListItem(){    }

    public CommonListItem(String refName){
        this.refName = refName;
    }

    public String getRefName(){
        return refName;
    }
}
