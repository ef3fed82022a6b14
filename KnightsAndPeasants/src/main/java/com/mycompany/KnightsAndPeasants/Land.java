/*
 * Traces the outline of one region in a grid of byte region ids and turns it into an Android Path
 * for drawing. generateLand fills the shared xtot/ytot arrays and lsiz with border points, and
 * setpath or setquickpath must run after it to scale those points into p.
 */
package com.mycompany.KnightsAndPeasants;

import android.graphics.Path;

public class Land {

    int maxlsiz = 1024; // number of steps when tracing the border; every second step is stored
    int lsiz=0;
    int idsiz;
    int[] xtot = new int[maxlsiz];
    int[] ytot = new int[maxlsiz];
    Path p = new Path();
    int nolands;

    /**
     * Indices outside the grid count as already visited, so the tracer never picks them.
     */
    public boolean gdone(int opos,boolean[] grensdone)
    {
        if(opos>-1&&opos<idsiz) {
            return grensdone[opos];
        } else return true;
    }

    /**
     * Cells are indexed row*width+column, with cx as the row and cy as the column.
     */
    public void generateLand(byte[] id,int sxb,int syb,int sxe,int sye,int curid,int height,int width,int nolands) {
        boolean done = false;
        idsiz=width*height;
        this.nolands = nolands;
        boolean[] grensdone = new boolean[width * height]; //grenser
        int cx; int cy; // current border point
        int opx; int opy; // next border point
        int y; int x;
        cx=-1;cy=0;
        // find a source
        for (y = sxb; y < sxe; y++) {
            for (x = syb; x < sye; x++) {
                // Keeps the first border cell found in scan order as the starting point.
                if ((isgrens(id, y * width + x, width, curid))) {
                    if (cx == -1) { cx = y;
                        cy = x;
                    }
                }
            }
        }
        // the rest of the grens
        opx=1;
        opy=1;
        xtot[0]=cx;
        ytot[0]=cy;
        lsiz++;
        for (x=0;x<maxlsiz;x++) {
            // After 50 steps, tracing stops advancing once the current point is within Manhattan
            // distance 4 of the start.
            if (x<50 || Math.abs(cx - xtot[0]) + Math.abs(cy - ytot[0])>4) {
                grensdone[cx * width + cy] = true;
                done = false;
                // Searches square rings that widen by one cell each pass, up to 30 times. Within
                // the first ring that has an unvisited border cell, the last match scanned wins.
                for (y = 0; !done && y < 30; y++) {
                    for (int ox = -1 - y; ox < 2 + y; ox++) {
                        for (int oy = -1 - y; oy < 2 + y; oy++) {
                            if (isgrens(id, (cx + ox) * width + (cy + oy), width, curid)) {
                                if (!gdone((cx + ox) * width + (cy + oy), grensdone)) {
                                    opx = cx + ox;
                                    opy = cy + oy;
                                    done = true;
                                }
                            }
                        }
                    }
                }
                // Only odd steps are stored, so 1024 steps give at most 513 points.
                if((x&1)>0 ) {
                    xtot[lsiz]=opx;
                    ytot[lsiz]=opy;
                    lsiz++;
                }
                cx=opx;
                cy=opy;
            }
        }
    }

    /**
     * Out-of-range indices read as nolands, so the grid edge acts like cells with the nolands
     * value.
     */
    public int gid(int p, byte[] id) {
        if(p>-1&&p<idsiz) {
            return id[p];
        } else {
            return nolands;
        }
    }
    /**
     * A border cell holds the nolands value and has a 4-neighbour with curid.
     */
    public boolean isgrens(byte[] id,int p,int width,int curid) {
        boolean grens;
        if(gid(p,id)==nolands) {
            grens =  (gid(p + 1, id) == curid) ||
                    (gid(p - 1, id) == curid) ||
                    (gid(p - width, id) == curid) ||
                    (gid(p + width, id) == curid);
        } else grens = false;
        return grens;
    }

    public void setpath(float sz, float dx, float dy) {
        int stp=1;
        p.reset();
        // A larger scale skips more points; for example, sz=1.0 gives stp=4.
        if(sz<=0.4) stp=1;
        else if(sz<=0.8) stp=2;
        else if(sz<=1.6) stp=4;
        else if(sz<=3.2) stp=8;
        else stp=16;
        p.moveTo((xtot[0] - dx) / sz, (ytot[0] - dy) / sz);
        for (int i = 1; i < lsiz; i=i+stp) {

            // Plot the coordinate

            p.lineTo((xtot[i] - dx) / sz, (ytot[i] - dy) / sz);
        }
        p.close();
    }
    /**
     * Draws every second stored point, scaled without an offset.
     */
    public void setquickpath(float sz) {
        p.reset();
        p.moveTo(xtot[0]/sz,ytot[0]/sz);
        for (int i=1;i<lsiz;i+=2) {
            p.lineTo(xtot[i]/sz,ytot[i]/sz);
        }
        p.close();
    }

}
