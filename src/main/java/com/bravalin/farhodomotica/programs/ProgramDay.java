/*
 * Loads one program's weekly schedule from the program-day table into ProgramDay objects, one per
 * stored row. getProgramDays queries nineteen columns and reads each row by column index. It fills
 * up to six command/init/finish blocks plus the day of week, and fields it does not reach keep
 * their -1 default. Any exception during the read empties the result, and the cursor is closed in
 * every case.
 */
package com.bravalin.farhodomotica.programs;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.bravalin.farhodomotica.utils.Constants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents a day of a program's week.
 */
public class ProgramDay implements Serializable {
    private static final long serialVersionUID = 6L;

    /**
     * -1 marks a value not yet read or set; getProgramDays never assigns status, so objects it
     * returns keep -1 here.
     */
    public int status = -1;

    /**
     * Each block is a command with its init and finish values, and a command of -1 means the block
     * is absent. getProgramDays stops filling at the first negative command, so in the objects it
     * returns the defined blocks run without gaps from block 1.
     */
    public int block1Command = -1;
    public int block1Init = -1;
    public int block1Finish = -1;
    public int block2Command = -1;
    public int block2Init = -1;
    public int block2Finish = -1;
    public int block3Command = -1;
    public int block3Init = -1;
    public int block3Finish = -1;
    public int block4Command = -1;
    public int block4Init = -1;
    public int block4Finish = -1;
    public int block5Command = -1;
    public int block5Init = -1;
    public int block5Finish = -1;
    public int block6Command = -1;
    public int block6Init = -1;
    public int block6Finish = -1;

    public int day = -1;
    public int associatedProgram = -1;

    /**
     * Searches the database for scheduled blocks for the program passed by param and
     * returns a list of the programmed blocks.
     *
     * @param db        The database to read the days from.
     * @param idProgram The id of the program to get the days from.
     * @return a list of ProgramDay objects for the requested program. If there is not
     * any associated day, then returns an empty list.
     */
    public static List<ProgramDay> getProgramDays(SQLiteDatabase db,
                                                  int idProgram) {
        List<ProgramDay> res = new ArrayList<>();
        Cursor c = null;
        try {
            // The loop reads by position, so this order matters: block k's command, init and
            // finish sit at indexes 3(k-1), 3(k-1)+1 and 3(k-1)+2 (block 4's command is index 9),
            // and dayOfWeek is index 18.
            String[] columns = new String[]{"block1Command", "block1Init",
                    "block1Finish", "block2Command", "block2Init",
                    "block2Finish", "block3Command", "block3Init",
                    "block3Finish", "block4Command", "block4Init",
                    "block4Finish", "block5Command", "block5Init",
                    "block5Finish", "block6Command", "block6Init",
                    "block6Finish", "dayOfWeek"};
            String where = "associatedProgram=" + idProgram;
            // In SQLite an integer in ORDER BY names a result column, so "1 ASC" sorts rows by the
            // first column, block1Command, ascending.
            c = db.query(Constants.TABLE_PROGRAMDAY, columns, where, null, null, null,
                    "1 ASC");
            if (c != null && c.moveToFirst()) {
                do {
                    ProgramDay pd = new ProgramDay();
                    pd.associatedProgram = idProgram;
                    // A negative day of week drops the row: continue in a do-while jumps straight
                    // to moveToNext without adding it.
                    int cDay = c.getInt(18);
                    if (cDay >= 0) {
                        pd.day = cDay;
                    } else {
                        continue;
                    }

                    // Block 1 needs a non-negative command; otherwise the whole row is dropped
                    // rather than kept as an empty day.
                    int cb1Command = c.getInt(0);
                    if (cb1Command >= 0) {
                        pd.block1Command = cb1Command;
                    } else {
                        continue;
                    }
                    pd.block1Init = c.getInt(1);
                    pd.block1Finish = c.getInt(2);
                    // From block 2 on, a negative command ends the day: the object is added with
                    // the blocks read so far and later blocks stay -1. For example, commands 4, 7,
                    // -1 give a day with blocks 1 and 2 filled and blocks 3 to 6 at -1.
                    int cb2Command = c.getInt(3);
                    if (cb2Command < 0) {
                        res.add(pd);
                        continue;
                    } else {
                        pd.block2Command = cb2Command;
                    }
                    pd.block2Init = c.getInt(4);
                    pd.block2Finish = c.getInt(5);
                    int cb3Command = c.getInt(6);
                    if (cb3Command < 0) {
                        res.add(pd);
                        continue;
                    } else {
                        pd.block3Command = cb3Command;
                    }
                    pd.block3Init = c.getInt(7);
                    pd.block3Finish = c.getInt(8);
                    int cb4Command = c.getInt(9);
                    if (cb4Command < 0) {
                        res.add(pd);
                        continue;
                    } else {
                        pd.block4Command = cb4Command;
                    }
                    pd.block4Init = c.getInt(10);
                    pd.block4Finish = c.getInt(11);
                    int cb5Command = c.getInt(12);
                    if (cb5Command < 0) {
                        res.add(pd);
                        continue;
                    } else {
                        pd.block5Command = cb5Command;
                    }
                    pd.block5Init = c.getInt(13);
                    pd.block5Finish = c.getInt(14);
                    int cb6Command = c.getInt(15);
                    if (cb6Command < 0) {
                        res.add(pd);
                        continue;
                    } else {
                        pd.block6Command = cb6Command;
                    }
                    pd.block6Init = c.getInt(16);
                    pd.block6Finish = c.getInt(17);

                    res.add(pd);

                } while (c.moveToNext());
            }
        } catch (Exception ex) {
            Log.e("ProgramDay",
                    "Excepcion en getProgramDays(): " + ex.getMessage());
            // Clearing the list means a failure part-way through returns an empty list, not the
            // rows read before it.
            res.removeAll(res);
        } finally {
            // Runs on both normal return and exception; the null check covers a query that threw
            // before c was assigned.
            if (c != null && !c.isClosed())
                c.close();
        }

        return res;
    }

}
