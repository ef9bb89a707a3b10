/*
 * Builds lists of home-automation zones, security sensors, general scenes, heating programs and
 * load zones from XML text delivered through SAX callbacks. startElement handles two kinds of
 * element. An object element records its kind in currentObject and appends an empty placeholder to
 * the matching list. A known child tag is mapped to a number in currentTag. characters then writes
 * the child's text into the newest object of the current kind, located through the shared
 * addedItems counter, and rebuilds values the parser splits into several chunks. endElement clears
 * the per-tag state and resets the counter when a list wrapper closes, and callers read the filled
 * lists through the getters once parsing ends.
 */
package com.bravalin.farhodomotica.utils;

import android.util.Log;

import com.bravalin.farhodomotica.programs.Program;
import com.bravalin.farhodomotica.programs.ProgramDay;
import com.bravalin.farhodomotica.utils.dbentities.Scene;
import com.bravalin.farhodomotica.utils.dbentities.Sensor;
import com.bravalin.farhodomotica.utils.dbentities.Zone;

import java.util.LinkedList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * All parse state lives in instance fields that every callback reads and writes, so one instance
 * follows one stream of callbacks in SAX order, and nothing here clears that state between
 * documents.
 */
public class ParseXMLHandler extends DefaultHandler
{
    /** Variables */
    // Contadores
    private int currentObject;
    /**
     * Count of objects added since the last list wrapper closed. characters fills index addedItems
     * - 1, so this only points at the newest object when its list was empty before the current
     * group began. Example: after three zones it is 3, closing zones resets it to 0, and the first
     * securitymodule makes it 1, so sensorsArray.get(0) is filled.
     */
    private int addedItems;

    // Temporales
    private String tempTime = "";
    /**
     * Code of the child tag whose text is expected, 1 to 30 as set in startElement. It is 0 right
     * after an object opens and -1 for any unknown tag or after any closing tag, and characters
     * ignores every value that is not positive. tempTime, declared just above, gathers the pieces
     * of a split HH:MM:SS value between calls.
     */
    private int currentTag;

    // Zonas de domotica
    private LinkedList<Zone> zonesArray = new LinkedList<>();
    // Zonas de carga
    private LinkedList<Zone> zoneLoadsArray = new LinkedList<>();
    // Sensores de seguridad
    private LinkedList<Sensor> sensorsArray = new LinkedList<>();
    // Escenas generales
    private LinkedList<Scene> generalScenesArray = new LinkedList<>();
    /** Programas de calefacción */
    private LinkedList<Program> heatingProgramsArray = new LinkedList<>();

    /**
     * Does nothing, so lists, counters and tempTime keep whatever an earlier parse with this
     * instance left in them.
     */
    @Override
    public void startDocument() throws SAXException
    {

    }

    /**
     * Does nothing; the filled lists stay in the fields for the getters.
     */
    @Override
    public void endDocument() throws SAXException
    {

    }

    /**
     * Names are compared case-insensitively against localName, not qName. Object element names are
     * checked first, and every other element name is looked up in the child-tag table below.
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
        // Every object branch resets currentTag to 0, so text sitting directly inside the object
        // element before its first child is ignored.
        if (localName.equalsIgnoreCase("zone"))
        {
            // Estamos recogiendo datos en una zona de domótica
            currentObject = 1;
            // Inicializo el contador de tags al principio del objeto
            currentTag = 0;

            // Instancio un nuevo objeto Zone en la lista de zonas
            zonesArray.add(new Zone(0, null));
            // The placeholder's code of 0 and null name are what characters reads as not yet set,
            // so the first text chunk replaces them instead of being appended.
            addedItems++;
        }
        else if (localName.equalsIgnoreCase("securitymodule"))
        {
            // Estamos recogiendo datos en un sensor de seguridad
            currentObject = 2;
            // Inicializo el contador de tags al principio del objeto
            currentTag = 0;

            // Instancio un nuevo objeto Sensor en la lista de sensores
            sensorsArray.add(new Sensor(0, null, 0, new Zone(0, null)));
            // The sensor carries its own Zone placeholder because the associatedzoneid text is
            // written into that zone's code, not into a field of the sensor.
            addedItems++;
        }
        else if (localName.equalsIgnoreCase("scene"))
        {
            // Estamos recogiendo datos en una escena
            currentObject = 3;
            // Inicializo el contador de tags al principio del objeto
            currentTag = 0;

            // Instancio un nuevo objeto Scene en la lista de escenas generales
            generalScenesArray.add(new Scene(0L, 0, 0, null));
            // addedItems is shared by all five object kinds, so it indexes generalScenesArray
            // correctly only while the scenes of the current group are not interleaved with other
            // objects.
            addedItems++;
        }
        else if (localName.equalsIgnoreCase("heatingprogram"))
        {
            // Estamos recogiendo datos en un programa de calefacción
            currentObject = 4;
            // Inicializo el contador de tags al principio del objeto
            currentTag = 0;

            // Instancio un nuevo objeto Program en la lista de programas de calefacción
            heatingProgramsArray.add(new Program(0, 0, 0, 0, new ProgramDay()));
            // The new Program starts with a fresh ProgramDay. characters compares that
            // ProgramDay's day and block command fields with -1 to tell a first chunk from a
            // continuation, and writes block times only once a complete HH:MM:SS value is
            // gathered.
            addedItems++;
        }
        else if (localName.equalsIgnoreCase("zoneload"))
        {
            // Estamos recogiendo datos en una zona de carga
            currentObject = 5;
            // Inicializo el contador de tags al principio del objeto
            currentTag = 0;

            // Instancio un nuevo objeto Zone en la lista de zonas de carga
            zoneLoadsArray.add(new Zone(0, null));
            // Load zones reuse Zone but go to their own list, and their text arrives through the
            // zoneloadidentifier and zoneloadname tags, codes 29 and 30.
            addedItems++;
        }
        else
        {
            // Inicializo el contador de tags al comienzo de un TAG
            currentTag = -1;

            // Codes 1 and 2 belong to zones, 3 to 5 to sensors, 6 and 7 to scenes, 8 to 28 to
            // heating programs, and 29 and 30 to load zones. characters acts only on codes in the
            // block for the current object kind, so a known tag under the wrong object is read but
            // dropped.
            if (localName.equalsIgnoreCase("identifier"))
            {
                // Estoy en el TAG id
                currentTag = 1;
            }
            else if (localName.equalsIgnoreCase("zonename"))
            {
                // Estoy en el TAG zonename
                currentTag = 2;
            }
            else if (localName.equalsIgnoreCase("type"))
            {
                // Estoy en el TAG type
                currentTag = 3;
            }
            else if (localName.equalsIgnoreCase("associatedzoneid"))
            {
                // Estoy en el TAG assocated zone id
                currentTag = 4;
            }
            else if (localName.equalsIgnoreCase("sensorname"))
            {
                // Estoy en el TAG sensorname
                currentTag = 5;
            }
            else if (localName.equalsIgnoreCase("sceneidentifier"))
            {
                // Estoy en el TAG scene identifier
                currentTag = 6;
            }
            else if (localName.equalsIgnoreCase("scenename"))
            {
                // Estoy en el TAG scene name
                currentTag = 7;
            }
            else if (localName.equalsIgnoreCase("associatedheatingzoneid"))
            {
                // Estoy en el TAG associated heating zone ID
                currentTag = 8;
            }
            else if (localName.equalsIgnoreCase("heatingprogramstatus"))
            {
                // Estoy en el TAG heating program status
                currentTag = 9;
            }
            else if (localName.equalsIgnoreCase("dayofweek"))
            {
                // Estoy en el TAG day of week
                currentTag = 10;
            }
            else if (localName.equalsIgnoreCase("block1init"))
            {
                // Estoy en el TAG block1Init
                currentTag = 11;
            }
            else if (localName.equalsIgnoreCase("block1finish"))
            {
                // Estoy en el TAG block1Finish
                currentTag = 12;
            }
            else if (localName.equalsIgnoreCase("block1command"))
            {
                // Estoy en el TAG block1Command
                currentTag = 13;
            }
            else if (localName.equalsIgnoreCase("block2init"))
            {
                // Estoy en el TAG block2Init
                currentTag = 14;
            }
            else if (localName.equalsIgnoreCase("block2finish"))
            {
                // Estoy en el TAG block2Finish
                currentTag = 15;
            }
            else if (localName.equalsIgnoreCase("block2command"))
            {
                // Estoy en el TAG block2Command
                currentTag = 16;
            }
            else if (localName.equalsIgnoreCase("block3init"))
            {
                // Estoy en el TAG block3Init
                currentTag = 17;
            }
            else if (localName.equalsIgnoreCase("block3finish"))
            {
                // Estoy en el TAG block3Finish
                currentTag = 18;
            }
            else if (localName.equalsIgnoreCase("block3command"))
            {
                // Estoy en el TAG block3Command
                currentTag = 19;
            }
            else if (localName.equalsIgnoreCase("block4init"))
            {
                // Estoy en el TAG block4Init
                currentTag = 20;
            }
            else if (localName.equalsIgnoreCase("block4finish"))
            {
                // Estoy en el TAG block4Finish
                currentTag = 21;
            }
            else if (localName.equalsIgnoreCase("block4command"))
            {
                // Estoy en el TAG block4Command
                currentTag = 22;
            }
            else if (localName.equalsIgnoreCase("block5init"))
            {
                // Estoy en el TAG block5Init
                currentTag = 23;
            }
            else if (localName.equalsIgnoreCase("block5finish"))
            {
                // Estoy en el TAG block5Finish
                currentTag = 24;
            }
            else if (localName.equalsIgnoreCase("block5command"))
            {
                // Estoy en el TAG block5Command
                currentTag = 25;
            }
            else if (localName.equalsIgnoreCase("block6init"))
            {
                // Estoy en el TAG block6Init
                currentTag = 26;
            }
            else if (localName.equalsIgnoreCase("block6finish"))
            {
                // Estoy en el TAG block6Finish
                currentTag = 27;
            }
            else if (localName.equalsIgnoreCase("block6command"))
            {
                // Estoy en el TAG block6Command
                currentTag = 28;
            }
            else if (localName.equalsIgnoreCase("zoneloadidentifier"))
            {
                // Estoy en el TAG zone load id
                currentTag = 29;
            }
            else if (localName.equalsIgnoreCase("zoneloadname"))
            {
                // Estoy en el TAG zone load name
                currentTag = 30;
            }
        }

        // DefaultHandler's own startElement does nothing, so this call leaves the state set above
        // unchanged.
        super.startElement(uri, localName, qName, attributes);
    }

    /**
     * A SAX parser may split one element's text across several calls, so every branch either sets
     * the value from the first chunk or joins the new chunk to what is already stored.
     */
    @Override
    public void characters(char[] ch, int start, int length)
    {
        // Only the range given by start and length belongs to this call; the rest of ch is the
        // parser's buffer.
        String sAux = new String(ch, start, length);

        // Skips text outside known child tags, such as whitespace between elements, which arrives
        // while currentTag is 0 or -1.
        if (currentTag > 0)
        {
            // The five object checks are separate ifs, but only one can match because
            // currentObject holds a single value.
            if (currentObject == 1)
            {
                // Guards against get(-1) when a known tag's text arrives before any object was
                // added since the counter was last reset.
                if (addedItems > 0)
                {
                    // Fills the newest zone of the current group, using the addedItems - 1 index
                    // rule described for that field.
                    Zone zoneObj = zonesArray.get((addedItems - 1));

                    // A numeric continuation chunk is joined to the decimal text of the value
                    // parsed so far and parsed again. An id of 12 split into 1 and 2 first stores
                    // 1, then parses 1 joined with 2 to get 12. A first chunk of 0 leaves the
                    // placeholder value, so the next chunk is parsed alone, which gives the same
                    // number.
                    switch (currentTag)
                    {
                        case 1:
                            // Id
                            if (zoneObj.getCode() == 0)
                            {
                                // Integer.parseInt throws NumberFormatException on any non-digit,
                                // including spaces around the number, and that exception
                                // propagates out of characters.
                                zoneObj.setCode(Integer.parseInt(sAux));
                            }
                            else
                                zoneObj.setCode(Integer.parseInt(zoneObj.getCode() + sAux));
                            break;

                        case 2:
                            // Nombre de la zona
                            if (zoneObj.getName() == null)
                            {
                                // A null name marks the first chunk; later chunks are
                                // concatenated, so a name delivered as Sal and then on ends as
                                // Salon.
                                zoneObj.setName(sAux);
                            }
                            else
                                zoneObj.setName(zoneObj.getName() + sAux);
                            break;

                        // Codes that belong to other object kinds land here and are dropped.
                        default:
                            break;
                    }
                }
            }

            if (currentObject == 2)
            {
                if (addedItems > 0)
                {
                    // Uses the same shared counter, so sensorsArray must hold no earlier items
                    // when the securitymodules group begins.
                    Sensor sensorObj = sensorsArray.get((addedItems - 1));

                    switch (currentTag)
                    {
                        case 3:
                            // Tipo
                            if (sensorObj.getType() == 0)
                            {
                                // Type uses 0 as its not-set value, like the codes, and follows
                                // the same join-and-reparse rule for split digits.
                                sensorObj.setType(Integer.parseInt(sAux));
                            }
                            else
                                sensorObj.setType(Integer.parseInt(sensorObj.getType() + sAux));
                            break;

                        case 4:
                            // Zona asociada
                            if (sensorObj.getAssociatedZone().getCode() == 0)
                            {
                                // The code goes into the nested Zone placeholder created in
                                // startElement, so only that zone's code is filled here; its name
                                // stays null.
                                sensorObj.getAssociatedZone().setCode(Integer.parseInt(sAux));
                            }
                            else
                                sensorObj.getAssociatedZone().setCode(Integer.parseInt(sensorObj.getAssociatedZone().getCode() + sAux));
                            break;

                            case 5:
                            // Nombre del sensor
                            if (sensorObj.getName() == null)
                            {
                                // Sensor names are joined chunk by chunk in the same way as zone
                                // names.
                                sensorObj.setName(sAux);
                            }
                            else
                                sensorObj.setName(sensorObj.getName() + sAux);
                            break;

                        default:
                            break;
                    }
                }
            }

            if (currentObject == 3)
            {
                if (addedItems > 0)
                {
                    // Index taken from addedItems like the other kinds, so scenes rely on
                    // generalScenesArray being empty when the scenes group begins.
                    Scene sceneObj = generalScenesArray.get((addedItems - 1));

                    switch (currentTag)
                    {
                        case 6:
                            // idGeneralScene
                            if (sceneObj.getIdGeneralScene() == 0)
                            {
                                // The scene identifier follows the same rule: 0 means not set, and
                                // later digits are joined and reparsed.
                                sceneObj.setIdGeneralScene(Integer.parseInt(sAux));
                            }
                            else
                                sceneObj.setIdGeneralScene(Integer.parseInt(sceneObj.getIdGeneralScene() + sAux));
                            break;

                        case 7:
                            // Nombre de la escena
                            if (sceneObj.getName() == null)
                            {
                                sceneObj.setName(sAux);
                            }
                            else
                                sceneObj.setName(sceneObj.getName() + sAux);

                        // Case 7 has no break of its own and falls through to this default, which
                        // only breaks, so the result matches a case that ends in break.
                        default:
                            break;
                    }
                }
            }

            if (currentObject == 4)
            {
                if (addedItems > 0)
                {
                    // The Program index also comes from addedItems, so programs depend on
                    // heatingProgramsArray being empty at the start of their group.
                    Program heatingProgramObj = heatingProgramsArray.get((addedItems - 1));

                    switch (currentTag)
                    {
                        case 8:
                            // Zona de calefacción asociada
                            if (heatingProgramObj.getAssociatedZone() == 0)
                            {
                                // Here the associated zone is an int id on the Program, unlike the
                                // sensor, which holds a Zone object.
                                heatingProgramObj.setAssociatedZone(Integer.parseInt(sAux));
                            }
                            else
                                heatingProgramObj.setAssociatedZone(Integer.parseInt(heatingProgramObj.getAssociatedZone() + sAux));
                            break;

                        case 9:
                            // Estado (habilitado / deshabilitado)
                            if (heatingProgramObj.getStatus() == 0)
                            {
                                // Status uses 0 as not set, so a status of 0 followed by another
                                // chunk is reparsed from the new chunk alone.
                                heatingProgramObj.setStatus(Integer.parseInt(sAux));
                            }
                            else
                                heatingProgramObj.setStatus(Integer.parseInt(heatingProgramObj.getStatus() + sAux));
                            break;

                        case 10:
                            // Día de la semana
                            if (heatingProgramObj.programDay.day == -1)
                            {
                                // Day is compared with -1, not 0, so a parsed 0 counts as a real
                                // value and any later chunk is joined to it.
                                heatingProgramObj.programDay.day = Integer.parseInt(sAux);
                            }
                            else
                                heatingProgramObj.programDay.day = Integer.parseInt(heatingProgramObj.programDay.day + sAux);
                            break;

                        case 11:
                            // Block 1 Init
                            if (sAux.length() == 8)
                            {
                                // A chunk of exactly eight characters is treated as a whole
                                // HH:MM:SS value and converted at once without touching tempTime;
                                // for example, 07:30:00 becomes 7 * 60 + 30 = 450 minutes, with
                                // seconds ignored.
                                heatingProgramObj.programDay.block1Init = formatTime(sAux);
                            }
                            else
                            {
                                // Shorter chunks accumulate in tempTime, which endElement clears
                                // after every tag, so a time split across calls, such as 07:3 and
                                // 0:00, is rebuilt before conversion.
                                tempTime = tempTime + sAux;
                                // Conversion happens only when the gathered text is exactly eight
                                // characters long; shorter pieces keep waiting, and text that
                                // jumps past eight leaves the field unchanged.
                                if (tempTime.length() == 8)
                                {
                                    heatingProgramObj.programDay.block1Init = formatTime(tempTime);
                                }
                            }
                            break;

                        case 12:
                            // Block 1 Finish
                            if (sAux.length() == 8)
                            {
                                // Tengo un tiempo completo
                                int iTime = formatTime(sAux);
                                // A finish of 00:00:00 converts to 0 and is stored as 1440, the
                                // end of the day, which is larger than any start up to 23:59
                                // (1439). For example, 22:00:00 to 00:00:00 becomes 1320 to 1440.
                                if (iTime == 0)
                                    iTime = 1440;
                                heatingProgramObj.programDay.block1Finish = iTime;
                            }
                            else
                            {
                                // Memorizo el tiempo con desfase
                                tempTime = tempTime + sAux;
                                if (tempTime.length() == 8)
                                {
                                    // Applies the same midnight rule to a finish rebuilt from
                                    // several chunks.
                                    int iTime = formatTime(tempTime);
                                    if (iTime == 0)
                                        iTime = 1440;
                                    heatingProgramObj.programDay.block1Finish = iTime;
                                }
                            }
                            break;

                        case 13:
                            // Block 1 Command
                            if (heatingProgramObj.programDay.block1Command == -1)
                            {
                                // -1 marks the first chunk. Later chunks are joined to the decimal
                                // form of the stored command and converted again, so 2 then 1
                                // gives 21. OFF split into O and FF gives 0, then 0 joined with
                                // FF, which is still 0.
                                heatingProgramObj.programDay.block1Command = getCommandFromHeatingString(sAux);
                            }
                            else
                                heatingProgramObj.programDay.block1Command = getCommandFromHeatingString(heatingProgramObj.programDay.block1Command + sAux);
                            break;

                        // Blocks 2 to 6 repeat the block 1 handling for their own init, finish and
                        // command fields and share one tempTime buffer, which endElement empties
                        // after every tag so pieces of one field never reach the next.
                        case 14:
                            // Block 2 Init
                            if (sAux.length() == 8)
                            {
                                // Tengo un tiempo completo
                                heatingProgramObj.programDay.block2Init = formatTime(sAux);
                            }
                            else
                            {
                                // Memorizo el tiempo con desfase
                                tempTime = tempTime + sAux;
                                // Converted only once exactly eight characters are gathered, as in
                                // block 1.
                                if (tempTime.length() == 8)
                                {
                                    heatingProgramObj.programDay.block2Init = formatTime(tempTime);
                                }
                            }
                            break;

                        case 15:
                            // Block 2 Finish
                            if (sAux.length() == 8)
                            {
                                // Tengo un tiempo completo
                                int iTime = formatTime(sAux);
                                // A midnight finish becomes 1440, as in block 1.
                                if (iTime == 0)
                                    iTime = 1440;
                                heatingProgramObj.programDay.block2Finish = iTime;
                            }
                            else
                            {
                                // Memorizo el tiempo con desfase
                                tempTime = tempTime + sAux;
                                if (tempTime.length() == 8)
                                {
                                    int iTime = formatTime(tempTime);
                                    if (iTime == 0)
                                        iTime = 1440;
                                    heatingProgramObj.programDay.block2Finish = iTime;
                                }
                            }
                            break;

                        case 16:
                            // Block 2 Command
                            if (heatingProgramObj.programDay.block2Command == -1)
                            {
                                // Command conversion with -1 as the not-set mark, as in block 1.
                                heatingProgramObj.programDay.block2Command = getCommandFromHeatingString(sAux);
                            }
                            else
                                heatingProgramObj.programDay.block2Command = getCommandFromHeatingString(heatingProgramObj.programDay.block2Command + sAux);
                            break;

                        case 17:
                            // Block 3 Init
                            if (sAux.length() == 8)
                            {
                                // Tengo un tiempo completo
                                heatingProgramObj.programDay.block3Init = formatTime(sAux);
                            }
                            else
                            {
                                // Memorizo el tiempo con desfase
                                tempTime = tempTime + sAux;
                                // Same exact-eight-characters rule for the block 3 start.
                                if (tempTime.length() == 8)
                                {
                                    heatingProgramObj.programDay.block3Init = formatTime(tempTime);
                                }
                            }
                            break;

                        case 18:
                            // Block 3 Finish
                            if (sAux.length() == 8)
                            {
                                // Tengo un tiempo completo
                                int iTime = formatTime(sAux);
                                // Block 3 finish: 00:00:00 is stored as 1440.
                                if (iTime == 0)
                                    iTime = 1440;
                                heatingProgramObj.programDay.block3Finish = iTime;
                            }
                            else
                            {
                                // Memorizo el tiempo con desfase
                                tempTime = tempTime + sAux;
                                if (tempTime.length() == 8)
                                {
                                    int iTime = formatTime(tempTime);
                                    if (iTime == 0)
                                        iTime = 1440;
                                    heatingProgramObj.programDay.block3Finish = iTime;
                                }
                            }
                            break;

                        case 19:
                            // Block 3 Command
                            if (heatingProgramObj.programDay.block3Command == -1)
                            {
                                // Block 3 command uses the same join-and-convert step.
                                heatingProgramObj.programDay.block3Command = getCommandFromHeatingString(sAux);
                            }
                            else
                                heatingProgramObj.programDay.block3Command = getCommandFromHeatingString(heatingProgramObj.programDay.block3Command + sAux);
                            break;

                        case 20:
                            // Block 4 Init
                            if (sAux.length() == 8)
                            {
                                // Tengo un tiempo completo
                                heatingProgramObj.programDay.block4Init = formatTime(sAux);
                            }
                            else
                            {
                                // Memorizo el tiempo con desfase
                                tempTime = tempTime + sAux;
                                // Block 4 start is rebuilt from pieces in tempTime when split.
                                if (tempTime.length() == 8)
                                {
                                    heatingProgramObj.programDay.block4Init = formatTime(tempTime);
                                }
                            }
                            break;

                        case 21:
                            // Block 4 Finish
                            if (sAux.length() == 8)
                            {
                                // Tengo un tiempo completo
                                int iTime = formatTime(sAux);
                                // Block 4 finish: 0 minutes becomes 1440.
                                if (iTime == 0)
                                    iTime = 1440;
                                heatingProgramObj.programDay.block4Finish = iTime;
                            }
                            else
                            {
                                // Memorizo el tiempo con desfase
                                tempTime = tempTime + sAux;
                                if (tempTime.length() == 8)
                                {
                                    int iTime = formatTime(tempTime);
                                    if (iTime == 0)
                                        iTime = 1440;
                                    heatingProgramObj.programDay.block4Finish = iTime;
                                }
                            }
                            break;

                        case 22:
                            // Block 4 Command
                            if (heatingProgramObj.programDay.block4Command == -1)
                            {
                                // Block 4 command, same conversion.
                                heatingProgramObj.programDay.block4Command = getCommandFromHeatingString(sAux);
                            }
                            else
                                heatingProgramObj.programDay.block4Command = getCommandFromHeatingString(heatingProgramObj.programDay.block4Command + sAux);
                            break;

                        case 23:
                            // Block 5 Init
                            if (sAux.length() == 8)
                            {
                                // Tengo un tiempo completo
                                heatingProgramObj.programDay.block5Init = formatTime(sAux);
                            }
                            else
                            {
                                // Memorizo el tiempo con desfase
                                tempTime = tempTime + sAux;
                                // Block 5 start is gathered until exactly eight characters.
                                if (tempTime.length() == 8)
                                {
                                    heatingProgramObj.programDay.block5Init = formatTime(tempTime);
                                }
                            }
                            break;

                        case 24:
                            // Block 5 Finish
                            if (sAux.length() == 8)
                            {
                                // Tengo un tiempo completo
                                int iTime = formatTime(sAux);
                                // Block 5 finish: a midnight end becomes 1440.
                                if (iTime == 0)
                                    iTime = 1440;
                                heatingProgramObj.programDay.block5Finish = iTime;
                            }
                            else
                            {
                                // Memorizo el tiempo con desfase
                                tempTime = tempTime + sAux;
                                if (tempTime.length() == 8)
                                {
                                    int iTime = formatTime(tempTime);
                                    if (iTime == 0)
                                        iTime = 1440;
                                    heatingProgramObj.programDay.block5Finish = iTime;
                                }
                            }
                            break;

                        case 25:
                            // Block 5 Command
                            if (heatingProgramObj.programDay.block5Command == -1)
                            {
                                // Block 5 command, same conversion.
                                heatingProgramObj.programDay.block5Command = getCommandFromHeatingString(sAux);
                            }
                            else
                                heatingProgramObj.programDay.block5Command = getCommandFromHeatingString(heatingProgramObj.programDay.block5Command + sAux);
                            break;

                        case 26:
                            // Block 6 Init
                            if (sAux.length() == 8)
                            {
                                // Tengo un tiempo completo
                                heatingProgramObj.programDay.block6Init = formatTime(sAux);
                            }
                            else
                            {
                                // Memorizo el tiempo con desfase
                                tempTime = tempTime + sAux;
                                // Block 6 start is gathered until exactly eight characters.
                                if (tempTime.length() == 8)
                                {
                                    heatingProgramObj.programDay.block6Init = formatTime(tempTime);
                                }
                            }
                            break;

                        case 27:
                            // Block 6 Finish
                            if (sAux.length() == 8)
                            {
                                // Tengo un tiempo completo
                                int iTime = formatTime(sAux);
                                // Block 6 finish: 00:00:00 is stored as 1440.
                                if (iTime == 0)
                                    iTime = 1440;
                                heatingProgramObj.programDay.block6Finish = iTime;
                            }
                            else
                            {
                                // Memorizo el tiempo con desfase
                                tempTime = tempTime + sAux;
                                if (tempTime.length() == 8)
                                {
                                    int iTime = formatTime(tempTime);
                                    if (iTime == 0)
                                        iTime = 1440;
                                    heatingProgramObj.programDay.block6Finish = iTime;
                                }
                            }
                            break;

                        case 28:
                            // Block 6 Command
                            if (heatingProgramObj.programDay.block6Command == -1)
                            {
                                // Block 6 command, same conversion.
                                heatingProgramObj.programDay.block6Command = getCommandFromHeatingString(sAux);
                            }
                            else
                                heatingProgramObj.programDay.block6Command = getCommandFromHeatingString(heatingProgramObj.programDay.block6Command + sAux);
                            break;

                        default:
                            break;
                    }
                }
            }

            if (currentObject == 5)
            {
                if (addedItems > 0)
                {
                    // Load zones use the same addedItems index, so zoneLoadsArray must hold no
                    // earlier items when the zoneloads group starts.
                    Zone loadObj = zoneLoadsArray.get((addedItems - 1));

                    switch (currentTag)
                    {
                        case 29:
                            // Id
                            if (loadObj.getCode() == 0)
                            {
                                // The load code follows the 0-means-unset rule and joins split
                                // digits before reparsing.
                                loadObj.setCode(Integer.parseInt(sAux));
                            }
                            else
                                loadObj.setCode(Integer.parseInt(loadObj.getCode() + sAux));
                            break;

                        case 30:
                            // Nombre de la zona
                            if (loadObj.getName() == null)
                            {
                                // Load names are concatenated chunk by chunk from a null start.
                                loadObj.setName(sAux);
                            }
                            else
                                loadObj.setName(loadObj.getName() + sAux);
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        // Closing any element, known or not, ends text collection, so line breaks and indentation
        // after a closing tag never reach a field.
        currentTag = -1;
        // Drops any unfinished time so its pieces cannot join the next block's time.
        tempTime = "";

        // Only closing a list wrapper resets the shared counter. Closing a single object such as
        // zone leaves it, so the next sibling is filled at the next index: a second zone makes it
        // 2 and fills get(1).
        if (localName.equalsIgnoreCase("zones"))
        {
            addedItems = 0;
        }

        if (localName.equalsIgnoreCase("securitymodules"))
        {
            addedItems = 0;
        }

        if (localName.equalsIgnoreCase("scenes"))
        {
            addedItems = 0;
        }

        if (localName.equalsIgnoreCase("heatingprograms"))
        {
            addedItems = 0;
        }

        // The five wrapper checks are separate ifs, but a given name can match only one of them.
        if (localName.equalsIgnoreCase("zoneloads"))
        {
            addedItems = 0;
        }
    }

    /** Formatea un tiempo del formato HH:MM:SS a minutos en entero. Obviamos los segundos por redondeo */
    private int formatTime(String strTime)
    {
        // Formateo el tiempo
        String[] sTempTimeArray = strTime.split(":");
        // Formateo el tiempo del bloque para obtener los minutos (en entero) que se corresponden con el inicio del bloque
        return ((Integer.parseInt(sTempTimeArray[0]) * 60) + Integer.parseInt(sTempTimeArray[1]));
    }

    /** Obtiene el comando de temperatura de calefación en entero a partir del string recibido.
     * El string debe ser del tipo OFF o XX (temperatura) */
    private int getCommandFromHeatingString(String heatingCommand)
    {
        // Valor de retorno que será el comando en formato entero asociado al comando de calefación enviado
        int iCommand;

        // Compruebo el tipo de comando
        if (heatingCommand.startsWith("OFF"))
        {
            // Detectado el comando 'OFF', establezco el comando de respuesta a 0
            Log.e("ParseXMLHandler", "Recibido valor no válido de temperatura: OFF. El valor debe ser numérico");
            // Any text starting with OFF, upper case only because startsWith is case-sensitive,
            // maps to 0 after an error entry in the log.
            iCommand = 0;
        }
        else
        {
            // Quito los caracteres que no son números
            String sNumber = heatingCommand.replaceAll("[\\D]", "");
            // replaceAll removes every non-digit, so 22 ºC becomes 22 and 21.5 becomes 215 because
            // the point is removed too. Text with no digits at all yields an empty string and
            // falls to 0.
            if (sNumber != null && !sNumber.equals(""))
            {
                // parseInt still throws NumberFormatException when the digit run exceeds the int
                // range, for example eleven nines.
                iCommand = Integer.parseInt(sNumber);
            }
            else iCommand = 0;
        }

        // 0 comes back both for OFF and for text with no digits, so callers receive the same value
        // in both cases.
        return iCommand;
    }

    /** GETTERS & SETTERS */
    public LinkedList<Zone> getZonesArray()
    {
        // Returns the handler's own list object, so the caller sees, and can change, the same list
        // later parsing appends to.
        return zonesArray;
    }

    public void setZonesArray(LinkedList<Zone> zonesArray)
    {
        // Replaces the list that later zone elements go into. characters reads it with index
        // addedItems - 1, so it finds the newest zone only when the list held nothing before the
        // current zones group.
        this.zonesArray = zonesArray;
    }

    public LinkedList<Zone> getZoneLoadsArray()
    {
        // Returns the live load-zone list, not a copy.
        return zoneLoadsArray;
    }

    public void setZoneLoadsArray(LinkedList<Zone> zoneLoadsArray)
    {
        // Later zoneload elements append to this list, with the same indexing rule as the zone
        // list.
        this.zoneLoadsArray = zoneLoadsArray;
    }

    public LinkedList<Sensor> getSensorsArray()
    {
        // Returns the live sensor list, not a copy.
        return sensorsArray;
    }

    public void setSensorsArray(LinkedList<Sensor> sensorsArray)
    {
        // Later securitymodule elements append here; each placeholder sensor brings its own nested
        // Zone.
        this.sensorsArray = sensorsArray;
    }

    public LinkedList<Scene> getGeneralScenesArray()
    {
        // Returns the live scene list, not a copy.
        return generalScenesArray;
    }

    public void setGeenralScenesArray(LinkedList<Scene> generalScenesArray)
    {
        // Replaces the scene list; later scene elements append to the new one under the same
        // indexing rule.
        this.generalScenesArray = generalScenesArray;
    }

    public LinkedList<Program> getHeatingProgramsArray()
    {
        // Returns the live heating program list, each Program carrying the ProgramDay filled from
        // its child tags.
        return heatingProgramsArray;
    }

    public void setHeatingProgramsArray(LinkedList<Program> heatingProgramsArray)
    {
        // Replaces the program list; later heatingprogram elements append to the new one and are
        // filled at addedItems - 1.
        this.heatingProgramsArray = heatingProgramsArray;
    }
}
