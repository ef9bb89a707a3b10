package com.bravalin.farhodomotica.utils.dbentities;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Contiene todos los datos necesarios de una escena
 */
public class Scene implements Serializable{
    /**
     * Instances serialized under this value can no longer be read back once it changes.
     */
    private static final long serialVersionUID = 5l;

    // *** > Memoria < ***

    private long id;
    /**
     * Always at most 10, because both constructors and the setter clamp larger values. There is no
     * lower bound.
     */
    private int idGeneralScene;
    private int type;

    private String name;

    // Variable para saber si se debe asociar la escena al crear la escena general
    private boolean isAssociated;

    /**
     * Constructor explícito
     *
     * @param id ID de la escena
     * @param idGeneralScene ID de la escena general a la que pertenece. Se limita a un máximo de 10.
     * @param type Tipo de escena:
     *             0 - Escena general
     *             211 - Buenos días
     *             212 - Buenas tardes
     *             213 - Buenas tarde noches
     *             214 - Buenas noches
     *             225 - Salgo de casa
     *             226 - Estoy en casa
     *             227 - Bienvenida
     *             228 - Hasta mañana
     *             229 - Todo apagado
     *             230 - Escena personalizada
     *
     * @param name Nombre de la escena
     */
    public Scene(long id, int idGeneralScene, int type, String name){
        this.id = id;
        // Larger IDs are stored as 10, so at most ten general-scene memory blocks are addressed.
        if(idGeneralScene>10) this.idGeneralScene = 10;
        else this.idGeneralScene = idGeneralScene;

        this.type = type;
        this.name = name;
    }

    /**
     * Constructor utilizado solo para mostrar las escenas que opcionalmente se pueden asociar
     * al crear una nueva escena general
     *
     * @param id ID de la escena
     * @param idGeneralScene ID de la escena general a la que pertenece. Se limita a un máximo de 10.
     * @param type Tipo de escena:
     *             0 - Escena general
     *             211 - Buenos días
     *             212 - Buenas tardes
     *             213 - Buenas tarde noches
     *             214 - Buenas noches
     *             225 - Salgo de casa
     *             226 - Estoy en casa
     *             227 - Bienvenida
     *             228 - Hasta mañana
     *             229 - Todo apagado
     *             230 - Escena personalizada
     * @param name Nombre de la escena general
     * @param isAssociated Si la escena es asocida. Solo para mostrar las escenas (aun no creadas)
     *                     que opcionalmente se pueden asociar al crear una nueva escena general.
     */
    public Scene(long id, int idGeneralScene, int type, String name, boolean isAssociated){
        this.id = id;
        // The same upper clamp as the other constructor, so both ways of building a Scene keep
        // idGeneralScene at or below 10.
        if(idGeneralScene>10) this.idGeneralScene = 10;
        else this.idGeneralScene = idGeneralScene;

        this.type = type;
        this.name = name;
        this.isAssociated = isAssociated;
    }

    public int getType() {
        return type;
    }

    public long getId() {
        return id;
    }

    public int getIdGeneralScene() {
        return idGeneralScene;
    }

    /**
     * The setter also clamps, so the range rule holds after construction too.
     */
    public void setIdGeneralScene(int idGeneralScene) {
        if(idGeneralScene>10) this.idGeneralScene = 10;
        else this.idGeneralScene = idGeneralScene;
    }

    public void setId(int id) {
        if(id>10) this.id = 10;
        this.id = id;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isAssociated() {
        return isAssociated;
    }

    public void setAssociated(boolean associated) {
        isAssociated = associated;
    }

    /**
     * Devuelve el primer byte (posición en memoria) de la escena
     */
    public int getFirstScenePosition() {
        int firstPosition;

        // The fixed scene types sit in consecutive 0x60-byte blocks, from 0x0789 up to 0x0AE9 for
        // type 230. The first general-scene block at 0x0B49 follows straight after them.
        switch (type) {
            case 211:
                // Buenos días
                firstPosition = 0x0789;
                break;

            case 212:
                // Buenas Tardes
                firstPosition = 0x07E9;
                break;

            case 213:
                // Buenas Tardnoches
                firstPosition = 0x0849;
                break;

            case 214:
                // Buenas noches
                firstPosition = 0x08A9;
                break;

            case 225:
                // Salgo de casa
                firstPosition = 0x0909;
                break;

            case 226:
                // Estoy en casa
                firstPosition = 0x0969;
                break;

            case 227:
                // Bienvenida
                firstPosition = 0x09C9;
                break;

            case 228:
                // Hasta mañana
                firstPosition = 0x0A29;
                break;

            case 229:
                // Todo apagado
                firstPosition = 0x0A89;
                break;

            case 230:
                // Escena personalizada
                firstPosition = 0x0AE9;
                break;

            // Posiciones del resto de escenas, según la escena general
            default:
                // Any type not listed above, including 0, uses its general-scene slot. Slot 1
                // gives 0x0B49, slot 2 gives 0x0BA9, and slot 10 gives 0x0B49 + 9*0x60 = 0x0EA9. A
                // slot of 0 gives 0x0AE9.
                firstPosition = ((idGeneralScene-1)*0x0060)+0x0B49;
        }

        return firstPosition;
    }

    /**
     * Devuelve todas las escenas generales existentes en la BD
     * @param db Base de datos
     * @return Lista con las escenas generales existentes en la BD.
     * Si ocurre alguna excepción durante la lectura de la BD la lista se
     * elimina por completo.
     */
    public static List<Scene> getAllGeneralScenes(SQLiteDatabase db){
        String[] projection = {
                "identifierGeneralScene",
                "name"
        };

        // This sorts by the first projected column, identifierGeneralScene.
        String sortOrder = "1 ASC";
        List<Scene> list = new ArrayList<>();

        // Constantes para el query
        String table = "Scene";
        // Rows with sceneType 0 are the general scenes.
        String selection = "sceneType=0";
        String[] selectionArgs = null;
        String groupBy = null;
        String having = null;

        Cursor c = null;

        try{
            c = db.query(
                    table,  // tabla...
                    projection,             // lista de columnas...
                    selection,              // cláusula WHERE...
                    selectionArgs,          // argumentos del WHERE...
                    groupBy,                // don't group the rows
                    having,                 // don't filter by row groups
                    sortOrder               // expresión ORDER BY
            );

            // En caso de que la consulta devuelva filas
            if (c!=null && c.moveToFirst()) {
                do {
                    // Only the general-scene ID and the name are read. id and type stay 0, and IDs
                    // above 10 are clamped by the constructor.
                    Scene scene = new Scene(0, c.getInt(0), 0, c.getString(1));
                    list.add(scene);

                } while (c.moveToNext());
            }
        }catch (Exception e){
            // On any read error the caller gets an empty list rather than a partial one.
            Log.e("Scene", "Excepcion en getAllGeneralScenes(): " + e.getMessage());
            // Borramos todos los registros de la lista
            list.removeAll(list);
        }finally {
            // Cerramos siempre el cursor
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }


        return list;
    }

    /**
     * Devuelve la primera posición de memoria a partir de la cual se almacena la información
     * contenida en el objeto escena
     * @param scene_type Tipo de escena
     * @param idGeneralScene Identificador de la escena general
     * @return Primera posición de esa Escena en la estructura de memoria
     */
    public static int getFirstScenePosition(int scene_type, int idGeneralScene){
        int firstPosition;

        // This must map types to the same addresses as the instance getFirstScenePosition(), so
        // keep both tables in step.
        switch (scene_type) {
            case 211:
                // Buenos días
                firstPosition = 0x0789;
                break;

            case 212:
                // Buenas Tardes
                firstPosition = 0x07E9;
                break;

            case 213:
                // Buenas Tardnoches
                firstPosition = 0x0849;
                break;

            case 214:
                // Buenas noches
                firstPosition = 0x08A9;
                break;

            case 225:
                // Salgo de casa
                firstPosition = 0x0909;
                break;

            case 226:
                // Estoy en casa
                firstPosition = 0x0969;
                break;

            case 227:
                // Bienvenida
                firstPosition = 0x09C9;
                break;

            case 228:
                // Hasta mañana
                firstPosition = 0x0A29;
                break;

            case 229:
                // Todo apagado
                firstPosition = 0x0A89;
                break;

            case 230:
                // Escena personalizada
                firstPosition = 0x0AE9;
                break;

            // Posiciones del resto de escenas, según la escena general
            default:
                // The same formula as the instance method: (idGeneralScene-1)*0x60 + 0x0B49. No
                // clamp is applied to the argument here.
                firstPosition = ((idGeneralScene-1)*0x0060)+0x0B49;
        }

        return firstPosition;
    }
}
