// Stand-in for the host: one segment of a path: a name and the item of that name.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.INameItemPair;

public class NameItemPair implements INameItemPair {

    private String name;
    private IVersionableHandle item;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public IVersionableHandle getItem() {
        return item;
    }

    public void setItem(IVersionableHandle item) {
        this.item = item;
    }

    @Override
    public String toString() {
        return name;
    }
}
