/*
 * Callbacks from an organization view for a press or a long press on a TDepart department or on a
 * TStaff member.
 */
package com.oblato.zozo.interf;

import com.oblato.zozo.comdb.entity.TDepart;
import com.oblato.zozo.comdb.entity.TStaff;

public interface OrgViewListener {
    public void onDepartPressed(TDepart depart);
    public void onDepartLongPressed(TDepart depart);
    public void onStaffPressed(TStaff staff);
    public void onStaffLongPressed(TStaff staff);
}
