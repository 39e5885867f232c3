// Stand-in for the NeuroSky ECG algorithm SDK (com.neurosky.AlgoSdk, a vendor AAR with a native
// library): the user profile that NskAlgoSdk keeps. userId 0 means "not stored yet".
package com.neurosky.AlgoSdk;

import java.util.Date;

public class NskAlgoProfile {
    public int userId;
    public String name;
    public int height;
    public int weight;
    public boolean gender;
    public Date dob;

    NskAlgoProfile copy() {
        NskAlgoProfile p = new NskAlgoProfile();
        p.userId = userId;
        p.name = name;
        p.height = height;
        p.weight = weight;
        p.gender = gender;
        p.dob = dob;
        return p;
    }
}
