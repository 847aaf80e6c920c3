/*
 * A mobile (MIDP) application that shows a racing season's calendar and driver and team standings,
 * and lets the user record race, qualifying, practice and fastest-lap results for each circuit in
 * a record store. This one class is the command listener for every screen: commandAction
 * dispatches on the Displayable that fired, and builder methods recreate short-lived forms and
 * lists. Fields such as raceIndex, returnList, slotIndex, selectedDrivers and screenState carry
 * context from one screen to the next. Startup loads settings into SyncState, builds the fixed
 * screens and starts the sync thread; run opens the results store and starts a title timer.
 * Standings are recomputed from stored race orders with points per position and ties broken by
 * finishing counts, and a license status in SyncState gates startup, updates and registration.
 */
package co.com.peldato.f1movilme;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimeZone;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreException;

import unnamed.ConfigStore;
import unnamed.SplashCanvas;
import unnamed.Utils;
import unnamed.LoadingForm;
import unnamed.Messages;
import unnamed.ResultsStore;
import unnamed.SyncThread;
import unnamed.ProgressCanvas;
import unnamed.SyncState;
import unnamed.RaceData;
import unnamed.WrappedTextCanvas;
import unnamed.ImageTextCanvas;

/**
 * Implements CommandListener for every screen, ItemStateListener for the settings and time forms,
 * and Runnable, whose run opens the results store and starts the title timer.
 */
public class F1MovilME extends MIDlet implements CommandListener,
                                                 ItemStateListener, Runnable {
  //Comandos
  private Command homeCommand,exitCommand,helpCommand,aboutCommand,settingsCommand,updateCommand,
                  resetCommand, acceptCommand,cancelCommand,backCommand,deleteCommand, 
                  deleteAllCommand, registerCommand,legendCommand;
  
  //Campos en pantallas
  private ChoiceGroup languageGroup;
  /**
   * The gauge value is the UTC offset plus 12, so 0 means -12 and 25, its maximum, means +13;
   * itemStateChanged and saveSettings both subtract 12.
   */
  private Gauge timezoneGauge;
  /**
   * Index 1 means yes: selecting it appends the two DateFields, and selecting index 0 removes them
   * again.
   */
  private ChoiceGroup dstGroup; //"Horario de verano?" 
  /**
   * These are null whenever summer time is off. saveSettings stores -1 for a missing field, and
   * itemStateChanged relies on them being the last two items of settingsForm.
   */
  private DateField dstStartField, dstEndField;
  /**
   * timezoneItem shows the signed offset text next to the gauge; deviceItem shows
   * SyncState.hardwareCode on the register form.
   */
  private StringItem  timezoneItem, deviceItem, registerTextItem;
                
  /**
   * Read only by validateLicense and recreated each time buildRegisterForm runs.
   */
  private TextField emailField, licenseField;//campos del formulario de registro
  
  //Formularios (pantallas pre-creadas)
  private Alert aboutAlert; 
  /**
   * helpForm is built once. The other forms are rebuilt by their builders and set to null when any
   * command arrives from them, so each visit starts from fresh store data.
   */
  private Form helpForm, settingsForm, raceInfoForm, driverForm, teamForm,registerForm;
  /**
   * A local variable in handleTimeFormCommand shadows this field, so the handler clears it through
   * this.timeForm before leaving the form.
   */
  private Form timeForm=null;
  
  //Listas
  private List positionList, calendarList, raceMenuList,
               resultsOptionsList, raceResultsList, classificationList,
               practice3List, practice2List, practice1List, driversList,
               teamsList,mainMenuList, returnList, qualifyingTimesList,
               fastestLapList,resultsList,legendsList;
  
  /**
   * Remembered before a delete-all confirmation, so that cancelling, or state 9 after a reset,
   * returns to the list that asked.
   */
  private Displayable pendingScreen;//existen pantallas que pueden ser visitadas con mas de un lista
  /**
   * Shows the circuit image that loadMap loads from a path built from raceIndex, with the circuit
   * name as its text.
   */
  private ImageTextCanvas  mapScreen;
  /**
   * Shared with updateThread, which receives it at creation. Its cancel command stops the update,
   * and destroyApp cancels its timer.
   */
  private ProgressCanvas loadingScreen;
  /**
   * infoScreen has only an accept command, while confirmScreen has accept and cancel. showInfo
   * fills whichever one is requested and sets screenState, so the handlers know what the answer
   * means.
   */
  private WrappedTextCanvas  infoScreen, confirmScreen;
  
  //iconos de pilotos/equipos
  private Image driverImage, teamImage;
  
  /**
   * Started once at the end of buildScreens. startUpdate submits request 0 to it, and the loading
   * screen's cancel command calls cancel.
   */
  private SyncThread  updateThread;
  /**
   * screenState picks the follow-up action for infoScreen and confirmScreen, and raceIndex is the
   * circuit chosen on the calendar. slotIndex is the row the position picker will fill, while
   * selectedRow and qualifyingPosition locate the qualifying time or driver being edited.
   */
  private byte screenState, raceIndex, slotIndex, selectedRow, qualifyingPosition;
  /**
   * Opened by initDataStore from run. selectRecord switches it to one circuit, and its getters and
   * setters then act on that circuit's results.
   */
  private ResultsStore dataStore;
  /**
   * deleteOnExit makes destroyApp erase the results store, titleToggle alternates the main menu
   * title, and started tells the first startApp call apart from a resume.
   */
  private boolean deleteOnExit, titleToggle=true,  started=false;
  /**
   * The slot array of the list being edited, indexed by position, with -1 for an empty slot.
   * fillSlotList points it at the array read from the store, and showPositionPicker hides any
   * driver id it already contains.
   */
  private byte [] selectedDrivers;
  /**
   * For each circuit, the team index at each finishing position; loadData fills it and
   * computeRankings uses it to break team ties.
   */
  private byte [][] teamIndexByRace;
  /**
   * For each circuit, the driver id at each finishing position as read from the store; loadData
   * uses it to break driver ties.
   */
  private byte [][] driverIdsByRace;
  /**
   * Checked by startTimer; when false, no title timer is created.
   */
  private boolean timerEnabled=true;
  /**
   * Created by startTimer and cancelled in destroyApp.
   */
  private Timer timer;
  /**
   * The sheet of 14x14 icons. It is loaded only while a builder crops frames from it and is set
   * back to null afterwards.
   */
  private Image iconImage;
  /**
   * Set by itemStateChanged when the user touches the language choice. After saving, it decides
   * whether the restart notice is shown instead of the main menu.
   */
  private boolean languageChanged;

  public F1MovilME() {
    try{
        // The configuration store is checked first. When it is missing, a default record is
        // written; otherwise its values are copied into SyncState before buildScreens runs.
        if(!Utils.recordStoreExists("configuracion")){ //No existe, se inicializa
            ConfigStore config=ConfigStore.getInstance();   // registros
            config.initializeRecord();
        }
        else{
            loadSettings();
        }
    }catch (RecordStoreException ee) {
       // A failure here only prints the trace, and buildScreens still runs with whatever SyncState
       // already holds.
       ee.printStackTrace();
    }
    buildScreens();
  } 
  
  // carga datos de registros Configuracion
  private static void loadSettings() {
    // Copies the stored configuration into the static SyncState fields that the rest of the class
    // reads: language, offset, license status, the created, first-use and last-use times, and the
    // random id shown as the device number on the register form.
    ConfigStore config = null;
      try{
        config=ConfigStore.getInstance();
        SyncState.language =config.getLanguage();//idioma
        SyncState.timeZone=config.getTimeZone(); //Zona horaria
        SyncState.flagC=config.getStatus(); //estado
        SyncState.timeA =config.getCreatedTime(); //inicio del periodo de prueba
        SyncState.hardwareCode = config.getRandomId(); //serial
        SyncState.timeB =config.getFirstUseTime();
        SyncState.timeC =config.getLastUseTime();
      }catch (RecordStoreException ee) {
         ee.printStackTrace();
      }
  } 
  
  /**
   * Formats a UTC offset with an explicit plus sign for positive values: 3 gives "+3", 0 gives "0"
   * and -5 gives "-5".
   */
  private static String formatOffset(byte timezone) {
    if(timezone>0)
       return "+"+ String.valueOf(timezone);
    else
      return String.valueOf(timezone);
  }
  
  
  /**
   * Builds the commands and the long-lived screens, each with this class as its listener, then
   * creates and starts the sync thread. The icon sheet is kept only for cropping and is released
   * before the thread starts.
   */
  private void buildScreens() {
    // Every icon below is a frame cut from this sheet by index, 14 by 14 pixels.
    iconImage = Utils.loadImage("/iconos.png");
      
    //categorias de comandos que pueden ejecutarse
    updateCommand=new Command(Messages.getMessage("actualizarTablas"), Command.ITEM, 1);
    acceptCommand= new Command (Messages.getMessage("aceptar"), Command.OK, 1);
    cancelCommand = new Command(Messages.getMessage("cancelar"), Command.CANCEL, 1);
    backCommand= new Command(Messages.getMessage("atras"), Command.BACK, 1);
    aboutCommand=new Command(Messages.getMessage("acercaDe"), Command.ITEM, 1);
    settingsCommand=new Command(Messages.getMessage("configuracion"), Command.ITEM, 1);
    // Only the main menu carries exit, and it leads to a confirmation rather than quitting at
    // once.
    exitCommand=new Command(Messages.getMessage("salir"), Command.EXIT, 1);
    resetCommand=new Command(Messages.getMessage("reiniciarTablas"), Command.ITEM, 1);
    helpCommand=new Command(Messages.getMessage("ayuda"), Command.ITEM, 1);
    homeCommand= new Command(Messages.getMessage("inicio"), Command.ITEM, 1);
    deleteCommand= new Command(Messages.getMessage("borrar"), Command.ITEM, 1);
    deleteAllCommand= new Command(Messages.getMessage("borrarTodos"), Command.ITEM, 1);
    registerCommand=new Command(Messages.getMessage("registrar"), Command.ITEM, 1);
    legendCommand= new Command(Messages.getMessage("leyendas"), Command.ITEM, 1);
    
    // Creacion pantallas
    aboutAlert = new Alert("");
    
    // Static help text, with one titled StringItem per main menu section.
    helpForm= new Form(Messages.getMessage("ayuda"), new Item[] {});
    helpForm.addCommand(backCommand);
    helpForm.append(new StringItem(Messages.getMessage("inicio"), Messages.getMessage("ayudaInicio")));
    helpForm.append(new StringItem(Messages.getMessage("calendario"), Messages.getMessage("ayudaCalendario")));
    helpForm.append(new StringItem(Messages.getMessage("pilotos"), Messages.getMessage("ayudaPilotos")));
    helpForm.append(new StringItem(Messages.getMessage("equipos"), Messages.getMessage("ayudaEquipos")));
    helpForm.setCommandListener(this);
    
    /**Lista para escoger el piloto de una posicion*/
    positionList= new List("", List.IMPLICIT, new String[] {}, new Image[] {});
    // positionList is refilled by showPositionPicker each time a slot is edited. It has no delete
    // commands because choosing a row is its only edit.
    positionList.addCommand(homeCommand);
    positionList.addCommand(backCommand);
    positionList.setCommandListener(this);
    
    /**Lista de equipos */
    teamsList= new List(Messages.getMessage("equipos"), List.IMPLICIT, new String[] {}, new Image[] {});
    teamsList.addCommand(backCommand);
    teamsList.setCommandListener(this);
    
    /**Menu de opciones por carrera */
     Image [] images = new Image[3];
    // The frame order must match the menu rows: results, map and circuit details.
    images[0] =Utils.cropFrame((byte) 22, iconImage, (byte) 14,  (byte) 14);//result
    images[1] =Utils.cropFrame((byte) 5, iconImage, (byte) 14,  (byte) 14);//mapa
    images[2] =Utils.cropFrame((byte) 20, iconImage, (byte) 14,  (byte) 14);//detalle
    // Row order matters, because commandAction switches on selected index 0, 1 and 2.
    raceMenuList= new List("",
                         List.IMPLICIT,
                         new String[] {Messages.getMessage("resultados"), Messages.getMessage("mapa"),
                                       Messages.getMessage("detalleCircuito")}, images);
    raceMenuList.addCommand(backCommand);
    raceMenuList.addCommand(homeCommand);
    raceMenuList.setCommandListener(this);
    
     /**Lista de pilotos */
    driversList= new List("", List.IMPLICIT, new String[] {}, new Image[] {});
    driversList.addCommand(backCommand);
    driversList.setCommandListener(this);
    
    driverImage =Utils.cropFrame((byte) 18, iconImage, (byte) 14,  (byte) 14);//pilotos
    teamImage =Utils.cropFrame((byte) 1, iconImage, (byte) 14,  (byte) 14);
    
     /**Menu de categorias para resultados */
   
    images = new Image[5];
    // The last three rows, the practices, share frame 21.
    images[0] =Utils.cropFrame((byte) 10, iconImage, (byte) 14,  (byte) 14);
    images[1] =Utils.cropFrame((byte) 17, iconImage, (byte) 14,  (byte) 14);
    images[2] =Utils.cropFrame((byte) 21, iconImage, (byte) 14,  (byte) 14);
    images[3] =Utils.cropFrame((byte) 21, iconImage, (byte) 14,  (byte) 14);
    images[4] =Utils.cropFrame((byte) 21, iconImage, (byte) 14,  (byte) 14);
    // Row indices 0 to 4 map to race, qualifying and practices 3, 2 and 1 in commandAction.
    resultsOptionsList = new List("",List.IMPLICIT,
                                  new String[] {Messages.getMessage("carrera"), Messages.getMessage("clasificacion"),
                                                Messages.getMessage("practica3"), Messages.getMessage("practica2"),
                                                Messages.getMessage("practica1")}, images);
    resultsOptionsList.addCommand(backCommand);
    resultsOptionsList.addCommand(homeCommand);
    resultsOptionsList.setCommandListener(this);
    
    // The five slot lists share one command set so that handleSlotListCommand can treat them
    // alike; their rows come from fillSlotList.
    raceResultsList= new List("", List.IMPLICIT, new String[] {}, new Image[] {});
    raceResultsList.addCommand(homeCommand);
    raceResultsList.addCommand(backCommand);
    raceResultsList.addCommand(deleteCommand);
    raceResultsList.addCommand(deleteAllCommand);
    raceResultsList.setCommandListener(this);
    
    classificationList= new List("", List.IMPLICIT, new String[] {}, new Image[] {});
    classificationList.addCommand(homeCommand);
    classificationList.addCommand(backCommand);
    classificationList.addCommand(deleteCommand);
    classificationList.addCommand(deleteAllCommand);
    classificationList.setCommandListener(this);

    practice3List= new List("", List.IMPLICIT, new String[] {}, new Image[] {});
    practice3List.addCommand(homeCommand);
    practice3List.addCommand(backCommand);
    practice3List.addCommand(deleteCommand);
    practice3List.addCommand(deleteAllCommand);
    practice3List.setCommandListener(this);
    
    practice2List= new List("", List.IMPLICIT, new String[] {}, new Image[] {});
    practice2List.addCommand(homeCommand);
    practice2List.addCommand(backCommand);
    practice2List.addCommand(deleteCommand);
    practice2List.addCommand(deleteAllCommand);
    practice2List.setCommandListener(this);
    
    practice1List= new List("", List.IMPLICIT, new String[] {}, new Image[] {});
    practice1List.addCommand(homeCommand);
    practice1List.addCommand(backCommand);
    practice1List.addCommand(deleteCommand);
    practice1List.addCommand(deleteAllCommand);
    practice1List.setCommandListener(this);
    
    // The legend command opens crearListaLeyendas on top of the map.
    mapScreen = new ImageTextCanvas();
    mapScreen.addCommand(homeCommand);
    mapScreen.addCommand(backCommand);  
    mapScreen.addCommand(legendCommand);  
    mapScreen.setCommandListener(this);
    
    // Created before the sync thread, which receives it.
    loadingScreen= new ProgressCanvas();
    loadingScreen.addCommand(cancelCommand);
    loadingScreen.setCommandListener(this);
    
    infoScreen = new WrappedTextCanvas();
    infoScreen.addCommand(acceptCommand);
    infoScreen.setCommandListener(this);
    
    // Used for yes or no questions; screenState tells ejecutarAccionesConfirmacion which question
    // was asked.
    confirmScreen= new WrappedTextCanvas();
    confirmScreen.addCommand(acceptCommand);
    confirmScreen.addCommand(cancelCommand);
    confirmScreen.setCommandListener(this);
    
    // The thread receives this MIDlet and the progress screen. iconImage is dropped before the
    // thread starts so that the sheet can be collected.
    updateThread = new SyncThread(this, loadingScreen);
    iconImage=null;    
    updateThread.start();
  }
  
  /**
   * Dispatches first on the screen that fired, then on the command. Several branches set a
   * builder-produced form to null first, so the next visit rebuilds it with current data.
   */
  public void commandAction(Command commandAction, Displayable selectScreen) {
      
    if(selectScreen==mainMenuList) {
      if(commandAction==exitCommand) { 
        // State 1 on confirmScreen: accept quits, and cancel returns to a new main menu.
        showInfo((byte) 1, Messages.getMessage("salirAplicacion"),
                                  "/res/salida.png", true);
        getDisplay().setCurrent(confirmScreen); 
      } else
      if(commandAction==helpCommand) {
        getDisplay().setCurrent(helpForm);
      } else
      if(commandAction==aboutCommand) {
        fillAboutAlert();
        // The alert is shown first, and the freshly built main menu follows once it is dismissed.
        getDisplay().setCurrent(aboutAlert, buildMainMenu(null));
      } else
      if(commandAction==updateCommand) {
        startUpdate();
      } else
      if(commandAction==resetCommand) {
        // State 2: accept sets deleteOnExit and quits, so the results store is erased in
        // destroyApp.
        showInfo((byte) 2, Messages.getMessage("borradoDatos"),
                                  "/res/confirm.png", true);
        getDisplay().setCurrent(confirmScreen);
      } else
      if(commandAction==settingsCommand){
         // The form is built before the language index is set. Setting it in code does not call
         // itemStateChanged, so languageChanged stays false unless the user changes the choice.
         getDisplay().setCurrent(crearPantallaconfiguracion());
         languageGroup.setSelectedIndex(SyncState.language, true);
      } else
      if(commandAction==registerCommand) {
        registerDevice();
      } else if(commandAction==List.SELECT_COMMAND) {
        // Menu rows are 0 calendar, 1 drivers, 2 teams and 3 update. The first three show a
        // waiting form while a background thread builds the list.
        switch(mainMenuList.getSelectedIndex()) {
          case 0:
            getDisplay().
              setCurrent(new LoadingForm(Messages.getMessage("espere")));
            loadCalendar();
          break;
          case 1:
            getDisplay().
              setCurrent(new LoadingForm(Messages.getMessage("espere")));
            loadDrivers();
          break;
          case 2:
            getDisplay().
              setCurrent(new LoadingForm(Messages.getMessage("espere")));
            loadTeams();
          break;
          case 3:
            startUpdate();
          break;
        }         
      }
    }else if(selectScreen==driversList){
       if(commandAction==backCommand){
            getDisplay().setCurrent(
                  buildMainMenu(null));
       }else if(commandAction==List.SELECT_COMMAND){
            getDisplay().setCurrent(buildDriverForm((byte) driversList.getSelectedIndex()));
       }
    }else if(selectScreen==teamsList){
       if(commandAction==backCommand){
            getDisplay().setCurrent(
                  buildMainMenu(null));
       }else if(commandAction==List.SELECT_COMMAND){
            getDisplay().setCurrent(buildTeamForm((byte) teamsList.getSelectedIndex()));
       }
    }else if(selectScreen==helpForm){
       if(commandAction==backCommand){
           getDisplay().setCurrent(
                  buildMainMenu(null));
       }
    }else if(selectScreen==calendarList) {
      if(commandAction==backCommand) {
        // Dropped so that loadCalendar builds a new list next time.
        calendarList = null;
        getDisplay().setCurrent(
                  buildMainMenu(null));
      } else {
        // selectRace stores the chosen index in raceIndex before any race submenu uses it.
        selectRace();
        getDisplay().setCurrent(raceMenuList);
      }
    }else if(selectScreen==raceMenuList) {
      if(commandAction==backCommand) {
          // The calendar list is rebuilt here because its back command may have discarded it.
          getDisplay().setCurrent(new LoadingForm(Messages.getMessage("espere")));
          loadCalendar();
      } else if(commandAction==homeCommand) {
          getDisplay().setCurrent(
                  buildMainMenu(null));          
      }else if(commandAction==List.SELECT_COMMAND) {
        switch(raceMenuList.getSelectedIndex()) {
          case 0:
            // loadResults selects this circuit's record in dataStore; the slot lists read from
            // that record afterwards.
            loadResults();
            getDisplay().setCurrent(resultsOptionsList);
          break;
          case 1:
            loadMap();
            getDisplay().setCurrent(mapScreen);
          break;
          case 2:
            // The details form is built from raceIndex each time it is opened.
            getDisplay().setCurrent(buildRaceInfoForm());
          break;
        }
      }
    }else if(selectScreen==raceInfoForm) {
        // Cleared before the dispatch, so any command from the details form discards it.
        raceInfoForm=null;
        if(commandAction==backCommand) {
            getDisplay().setCurrent(raceMenuList);
        }else if(commandAction==homeCommand) {
            getDisplay().setCurrent(
                  buildMainMenu(null)); 
        }      
    }else if(selectScreen==driverForm) {
        driverForm=null;
        if(commandAction==backCommand) {
            getDisplay().setCurrent(driversList);
        }else if(commandAction==homeCommand) {
            getDisplay().setCurrent(
                  buildMainMenu(null)); 
        }      
    }else if(selectScreen==teamForm) {
        teamForm=null;
        if(commandAction==backCommand) {
            getDisplay().setCurrent(teamsList);
        }else if(commandAction==homeCommand) {
            getDisplay().setCurrent(
                  buildMainMenu(null)); 
        }      
    }else if(selectScreen==settingsForm) {
       settingsForm=null;
       if(commandAction==backCommand) {
          getDisplay().setCurrent(buildMainMenu(null));
       } else if(commandAction==acceptCommand) {
         // Accept saves the settings and reloads SyncState from the store, so a new offset applies
         // at once. A changed language only shows a notice, in state 1, which then returns to the
         // menu.
         saveSettings();loadSettings();
         if(languageChanged) {
           showInfo((byte) 1, Messages.getMessage("siguienteInicio"), "/res/info.png", false);
           getDisplay().setCurrent(infoScreen);
           languageChanged=false;
         }
	     else
	       getDisplay().setCurrent(buildMainMenu(null));
       }
    }else if(selectScreen==infoScreen) {
      ejecutarAccionesInformacion();
    }else if(selectScreen==confirmScreen) {
      ejecutarAccionesConfirmacion(commandAction);
    }else if(selectScreen==positionList) {
      if(commandAction==homeCommand) {
          getDisplay().setCurrent(
                  buildMainMenu(null));         
      } else if(commandAction==backCommand) {
        // returnList is the list that opened the picker.
        getDisplay().setCurrent(returnList);
      } else if(commandAction==List.SELECT_COMMAND) {
        // applySelection saves the pick and may replace returnList with a rebuilt qualifying or
        // fastest-lap list, so the checks below read its new value.
        applySelection();
        // Keeps the edited row selected. The rebuilt qualifying times list is skipped because
        // slotIndex holds the qualifying position there, not a row of that four-row list.
        if(returnList!=qualifyingTimesList) returnList.setSelectedIndex(slotIndex, true);
        // After an empty qualifying position is filled, the user goes straight to that driver's
        // times list.
        if(returnList==classificationList)
          returnList=(List) buildQualifyingList();
        getDisplay().setCurrent(returnList);
      }
    }else if(selectScreen==mapScreen)  {
      if(commandAction==homeCommand) {
          getDisplay().setCurrent(
                  buildMainMenu(null));          
      } else if(commandAction==backCommand) {
        getDisplay().setCurrent(raceMenuList);
      } else if(commandAction == legendCommand){
           // The legend list is built fresh and returns to mapScreen on back.
           getDisplay().setCurrent(crearListaLeyendas());
      }      
    }
    else if(selectScreen==loadingScreen)  {
      if(commandAction==cancelCommand) {
        getDisplay().setCurrent(
                  buildMainMenu(null));          
        // The menu is shown before the thread is told to stop.
        updateThread.cancel();
      }
    } else if(selectScreen==registerForm) {
      if(commandAction==cancelCommand) { 
        // State 3 means an expired license forced the form, so cancelling quits instead of
        // returning to the menu.
        if(screenState==3)
          exitApp();
        else
        {
          registerForm=null;
          getDisplay().setCurrent(buildMainMenu(null));
        }
      } else if(commandAction==acceptCommand) {
        // On success, validateLicense stores the license and shows the main menu; otherwise it
        // shows an info screen.
        validateLicense();
      }
    }else if(selectScreen==resultsOptionsList){
       if(commandAction==homeCommand){
           getDisplay().setCurrent(
                  buildMainMenu(null)); 
       }else if(commandAction==backCommand){
           getDisplay().setCurrent(raceMenuList); 
       }else if(commandAction==List.SELECT_COMMAND){
           switch(resultsOptionsList.getSelectedIndex()){
               case 0:
                   // Race results go through an extra list that offers either the finishing order
                   // or the fastest lap.
                   getDisplay().setCurrent(crearOpcionesResultados());
               break;
               case 1:
                   loadClassification();
                   getDisplay().setCurrent(classificationList); 
               break; 
               case 2:
                   loadPractice3();
                   getDisplay().setCurrent(practice3List);                    
               break;
               case 3:
                   loadPractice2();
                   getDisplay().setCurrent(practice2List); 
               break;
               case 4:  
                   loadPractice1();
                   getDisplay().setCurrent(practice1List); 
               break;           
           }
       }    
    }else if(selectScreen==raceResultsList) {
        handleSlotListCommand(raceResultsList, commandAction);
    }else if(selectScreen==classificationList) {
      // Recorded for every command, so the times list, delete and clearClassification all act on
      // the row the user was on.
      qualifyingPosition=(byte) ((List) selectScreen).getSelectedIndex();
      if(commandAction==List.SELECT_COMMAND) { 
        String selected= ((List) selectScreen).getString(((List) selectScreen).getSelectedIndex());       
        // A row that still shows the undefined text has no driver, so selecting it opens the
        // picker; a filled row opens its qualifying times.
        if(selected.indexOf(Messages.getMessage("sinDefinir"))==-1) {//Clasificación ya existe
          getDisplay().setCurrent(buildQualifyingList());
        } else {
          openSlotPicker((List) selectScreen);
          getDisplay().setCurrent(positionList);
        }
      } else {
         handleSlotListCommand(classificationList, commandAction);
      }
    }else if(selectScreen==practice3List) {
      handleSlotListCommand(practice3List, commandAction);
    }else if(selectScreen==practice2List) {
      handleSlotListCommand(practice2List, commandAction);
    }else if(selectScreen==practice1List) {
      handleSlotListCommand(practice1List, commandAction);
    }else if(selectScreen==qualifyingTimesList) {
        handleQualifyingCommand(commandAction, selectScreen);
    }else if(selectScreen==timeForm) {
      handleTimeFormCommand(commandAction, selectScreen);
    } else if(selectScreen==resultsList) {
      if(commandAction==homeCommand) {
        getDisplay().setCurrent(buildMainMenu(null));
      } else if(commandAction==backCommand) {
        getDisplay().setCurrent(resultsOptionsList);
      } else if(commandAction==List.SELECT_COMMAND) {
      // Row 0 is the finishing order and row 1 the fastest lap.
      switch(resultsList.getSelectedIndex()) {
          case 0:
             loadRaceResults();
	     getDisplay().setCurrent(raceResultsList);
             break;
          case 1:
     	     getDisplay().setCurrent(crearListaFastestLap());
          break;
        }
      }
    }else if(selectScreen==fastestLapList){
       handleFastestLapCommand(commandAction, selectScreen);
    } else if(selectScreen==legendsList) {
      if(commandAction==homeCommand) {
        // The legend list is rebuilt on each visit, so it is dropped on leaving.
        legendsList=null;
        getDisplay().setCurrent(buildMainMenu(null));
      } else if(commandAction==backCommand) {
        legendsList=null;
	getDisplay().setCurrent(mapScreen);
      }
    }
  }
  
  /**
   * With no next screen given, the alert returns to whatever screen was current when it was shown.
   */
  private void showAlert(Alert alert) {
    getDisplay().setCurrent(alert);
  }
  
  /**
   * Row 0 of the fastest lap list is the driver and row 1 the time. Leaving drops the list,
   * because crearListaFastestLap builds a new one from the store on each visit.
   */
  private void handleFastestLapCommand(Command commandAction, Displayable selectScreen){
    if(commandAction==backCommand) {
      getDisplay().setCurrent(resultsList);
      fastestLapList=null;
    } else if (commandAction==homeCommand) {
      getDisplay().setCurrent(
                buildMainMenu(null));
      fastestLapList=null;
    } else if(commandAction==deleteCommand) {
      try {
          switch(((List) selectScreen).getSelectedIndex()) {
             case 0:
                 // -1 marks the driver as undefined, and the list is rebuilt so the row shows
                 // that.
                 dataStore.setFastestLapDriver((byte) -1);
                 getDisplay().setCurrent(crearListaFastestLap());
             break;  
             case 1:
                 dataStore.setFastestLapTime(-1);
                 getDisplay().setCurrent(crearListaFastestLap());
             break;
         }
     } catch (RecordStoreException ee) {}
    } else if(commandAction==deleteAllCommand) {
          // State 7 on confirmScreen clears both the driver and the time on accept.
          pendingScreen=selectScreen;
          showInfo((byte)7, Messages.getMessage("confirmBorrar"),
                           "/res/confirm.png", true);
          getDisplay().setCurrent(confirmScreen);
    }else if(commandAction==List.SELECT_COMMAND) {
      switch(((List) selectScreen).getSelectedIndex()) {
         case 0:
             // A one-element slot array holding the current driver makes the picker hide that
             // driver. The selected row 0 becomes slotIndex, which points at this element.
             selectedDrivers=new byte[1];
             selectedDrivers[0]=dataStore.getFastestLapDriver();
             openSlotPicker((List) selectScreen);
             getDisplay().setCurrent(positionList);
         break;   
         case 1:          
             // returnList tells handleTimeFormCommand where to store the time.
             returnList = fastestLapList;
             // The row's current text, either a formatted time or the undefined text, seeds the
             // time form.
             getDisplay().setCurrent(crearSetupTiempo(((List) selectScreen).getString(1)));
         break;
      }
    }
  }
  
  /**
   * Row 0 of the qualifying times list is the driver and rows 1 to 3 are the times;
   * qualifyingPosition, set from the classification list, says which grid position they belong to.
   */
  private void handleQualifyingCommand(Command commandAction, Displayable selectScreen) {
    selectedRow=(byte) ((List) selectScreen).getSelectedIndex();
    if(commandAction==homeCommand) {
        getDisplay().setCurrent(
                buildMainMenu(null));
        qualifyingTimesList=null;
    } else if(commandAction==deleteCommand) {
      switch(selectedRow) {
        case 0:
          // Deleting the driver row clears only the driver; the times are kept.
          clearSlot(classificationList, qualifyingPosition, true);
          getDisplay().setCurrent(buildQualifyingList());
        break;
        default:
          try {
            // The row number is passed as the time index, so row 1 clears time index 1.
            dataStore.setQualifyingTime(qualifyingPosition, selectedRow, -1);
          } catch (RecordStoreException ee) {}
          getDisplay().setCurrent(buildQualifyingList());
      }
    } else if(commandAction==deleteAllCommand) {
      // State 8 clears the driver and all three times on accept.
      pendingScreen=selectScreen;
      showInfo((byte) 8, Messages.getMessage("confirmBorrar"),
                             "/res/confirm.png", true);
      getDisplay().setCurrent(confirmScreen);
    } else if(commandAction==backCommand) {
      qualifyingTimesList=null;
      getDisplay().setCurrent(classificationList);
    } else if(commandAction==List.SELECT_COMMAND) {
      switch(selectedRow) {
        case 0:
          // The picker fills slot qualifyingPosition of selectedDrivers, which still holds the
          // classification array that loadClassification loaded last.
          showPositionPicker(qualifyingTimesList, qualifyingPosition);
          getDisplay().setCurrent(positionList);
        break;
        default:
          returnList = qualifyingTimesList;
          getDisplay().setCurrent(crearSetupTiempo(((List) selectScreen).getString(selectedRow)));
      }
    }    
  }
  
  /**
   * Reads the three fields of the time form, encodes them and stores the result where returnList
   * points. Empty fields and parse errors show an alert and leave the form open.
   */
  private void handleTimeFormCommand(Command commandAction, Displayable selectScreen) {
      int i, m, s;
      Form timeForm=(Form) selectScreen;
      String [ ] timeValues=new String[3];
     
      if(commandAction==acceptCommand) {
        boolean flag=true;
        // The form holds three text fields, matching the array size, and the first empty one stops
        // the scan.
        for(i=0; i <timeForm.size(); i++) {
          timeValues[i]=((TextField) timeForm.get(i)).getString();
          if(timeValues[i].length()==0) {
            flag = false;
            break;
          }
        }
        if(flag) {
          try {
            // Field order is minutes, seconds and milliseconds; i is reused first for the
            // milliseconds and then for the encoded time.
            m=Integer.parseInt(timeValues[0]);
            s=Integer.parseInt(timeValues[1]);
            i=Integer.parseInt(timeValues[2]);
            i=Utils.encodeTime(m, s, i);
            
            if(returnList==fastestLapList) {
                dataStore.setFastestLapTime(i);
                // The field is cleared so that the next time edit builds a new form.
                this.timeForm=null;  
                getDisplay().setCurrent(crearListaFastestLap());
            }else if(returnList==qualifyingTimesList) {
                dataStore.setQualifyingTime(qualifyingPosition, selectedRow, i);
                this.timeForm=null;  
                getDisplay().setCurrent(buildQualifyingList());
            }
            
          } catch(Exception ee) {
            // Any exception here, whether from parsing or from the store, shows the same error
            // alert over the form.
            Alert alert = new Alert(Messages.getMessage("tituloAlertaError"), 
                                    Messages.getMessage("infoAlerta2"), 
                                    null, AlertType.ERROR);
            showAlert(alert);
          }
        } else {
          // At least one field was empty.
          Alert alert = new Alert(Messages.getMessage("tituloAlertaError"), 
                                  Messages.getMessage("infoAlerta1"), 
                                  null, AlertType.ERROR);
          showAlert(alert);
        }
      } else if(commandAction==homeCommand) {
        this.timeForm=null;
        getDisplay().setCurrent(
                buildMainMenu(null));
      } else if(commandAction==cancelCommand) {
          this.timeForm=null;
          getDisplay().setCurrent(returnList);
      }
  }
  
  /**
   * Shared handler for the race, qualifying and three practice slot lists. Only back differs,
   * because the race list is reached from the results list rather than from the results
   * categories.
   */
  private void handleSlotListCommand(List selectedList, Command commandAction) {
    if(selectedList == raceResultsList && commandAction == backCommand) {
        getDisplay().setCurrent(resultsList);
    } else if(commandAction==homeCommand) {
        getDisplay().setCurrent(
                buildMainMenu(null));
    } else if(commandAction==backCommand) {
      getDisplay().setCurrent(resultsOptionsList);
    } else if(commandAction==deleteCommand) {
          // The cleared slot is saved at once. For qualifying, clearClassification also clears the
          // three times of qualifyingPosition.
          clearSlot(selectedList, (byte) selectedList.getSelectedIndex(), true);
          if(selectedList==classificationList) {
            clearClassification();
	     }
    } else if(commandAction==deleteAllCommand) {
          // State 9 resets every slot of the remembered list on accept, and returns to that list
          // either way.
          pendingScreen=selectedList;
          showInfo((byte) 9, Messages.getMessage("confirmBorrar"),
                                    "/res/confirm.png", true);
          getDisplay().setCurrent(confirmScreen);
    } else if(commandAction==List.SELECT_COMMAND) {
          openSlotPicker(selectedList);
          getDisplay().setCurrent(positionList);
    }
  }
  
  /**
   * Updates run only when the license status is 0. Otherwise state 2 shows an info screen that
   * leads back to the menu.
   */
  private void startUpdate() {
    if(SyncState.flagC==0) {
        getDisplay().setCurrent(loadingScreen);
        updateThread.submitRequest((byte) 0);
    } else {
        showInfo((byte) 2, Messages.getMessage("noActualizacion"),
                               "/res/info.png", false);
        getDisplay().setCurrent(infoScreen);
    }
  }
  
  /**
   * Status 0 already counts as registered, so the form is offered only for other statuses.
   */
  private void registerDevice() {
    if(SyncState.flagC==0) {
        showInfo((byte) 5,Messages.getMessage("aplicacionRegistrada"),
                                "/res/info.png", false);
        getDisplay().setCurrent(infoScreen);
    } else
        getDisplay().setCurrent(buildRegisterForm());
  }
  
  /**
   * Fills the shared alert with fixed about text followed by the device's platform and profile
   * properties. The same alert object is reused for update results and exception messages.
   */
  private void fillAboutAlert() {
    Image image = Utils.loadImage("/res/ico.png");
    aboutAlert.setTitle(Messages.getMessage("acercaDe"));
    String configuration = System.getProperty("microedition.profiles");
    String platform = System.getProperty("microedition.platform");
    aboutAlert.
       setString("Acme Soft\nwww.racing-app.example\nwww.acme-soft.example\nVer 1.4.1\n" 
                                                 + platform + " - " + configuration);
    aboutAlert.setType(AlertType.INFO);
    aboutAlert.setImage(image);
    aboutAlert.setTimeout(Alert.FOREVER);
  }

  private void selectRace() {
    // Calendar rows follow the RaceData.circuits order, so the selected index is also the circuit
    // index.
    raceIndex=(byte) calendarList.getSelectedIndex();
    raceMenuList.setTitle(RaceData.circuits[raceIndex]);
  }

  private void loadResults() {
    try {
        // The circuit index is read again from the calendar list, and the store is moved to that
        // circuit's record.
        raceIndex=(byte)calendarList.getSelectedIndex();
        resultsOptionsList.setTitle(RaceData.circuits[raceIndex]+"-"+Messages.getMessage("resultados"));
        dataStore.selectRecord(raceIndex);
    }catch (RecordStoreException ee) {
        ee.printStackTrace();  
    }

  }
  
  private void loadMap() {
    Image image;
    // Map images are named by circuit index under the maps resource folder.
    image = Utils.
            loadImage("/res/mapas/" + raceIndex + ".png");
    mapScreen.image=image;
    mapScreen.text=RaceData.circuits[raceIndex];
  }
  
  /**
   * Prepares infoScreen or confirmScreen with a text and an optional icon, and records index in
   * screenState; the caller still has to make the screen current. The handlers later read
   * screenState to decide what the answer does.
   */
  private void showInfo(byte index, String text, String imagePath,
                        boolean confirmation) {
    Image icon=null;
    if(imagePath!=null)
      icon=Utils.loadImage(imagePath);
    screenState=index;
    if(confirmation) {
      confirmScreen.image=icon;
      confirmScreen.text=text;
    } else {
      infoScreen.image=icon;
      infoScreen.text=text;
    }
  }
  
  /**
   * Reacts to edits on the settings form and the time form; on the time form only the seconds
   * field is checked.
   */
  public void itemStateChanged(Item activeItem) {
    if(activeItem==languageGroup)
      languageChanged=true;
    else
    if(activeItem==timezoneGauge)
      timezoneItem.setText(formatOffset((byte)(timezoneGauge.getValue()-12)));
    else
    if(activeItem==dstGroup) {
      // Appending puts both date fields, set to today, after every other item; the else branch
      // depends on that order to delete the last two.
      if(dstGroup.getSelectedIndex()==1) {
        //Se instancian los controles de Inicio y fin del horario de verano 
        dstStartField= new DateField(Messages.getMessage("inicioVerano"), DateField.DATE);
        dstStartField.setDate(new Date());
        dstEndField= new DateField(Messages.getMessage("finVerano"), DateField.DATE);
        dstEndField.setDate(new Date());
        settingsForm.append(dstStartField);
        settingsForm.append(dstEndField);
      } else {
        // Null date fields mean none were added, so nothing is removed.
        if(dstStartField!=null) {
          settingsForm.delete(settingsForm.size()-1);
          settingsForm.delete(settingsForm.size()-1);
          dstStartField=null;
          dstEndField=null;
        }
      }
    } else if(activeItem instanceof TextField) {
      // The seconds field is recognised by its exact label, trailing spaces included, which must
      // match the label built in crearSetupTiempo.
      if(activeItem.getLabel().equals(Messages.getMessage("segundos")+":      ")) {
        int seconds;
        try {
          seconds=Integer.parseInt(((TextField) activeItem).getString());
        } catch (NumberFormatException ee) {
          seconds=0; //campo vacío o incompleto
        }
	  // For example, 75 raises the error and empties the field, while values up to 59 pass; an
	  // empty or partial field counts as 0.
	  if(seconds>=60) {
          Alert alert = new Alert(Messages.getMessage("tituloAlertaError"), 
                                    Messages.getMessage("infoAlerta3"), 
                                    null, AlertType.ERROR);
          showAlert(alert);
	      ((TextField) activeItem).setString("");
        }
      }
    }
  }
 
    //se guarda en el sistema el idioma, zona horaria y período de horario de verano.
   private void saveSettings() {
    // Encodes the offset into one byte: the magnitude in the low bits, 64 for a negative offset
    // and 128 when summer time is on. Gauge 7 gives -5, which is stored as 5|64 = 69, or as 69|128
    // when summer time is selected.
    try {
        ConfigStore store=ConfigStore.getInstance();
        byte timezone;
        timezone = (byte)(timezoneGauge.getValue()-12);
        if(timezone<0)
            timezone = (byte)(Math.abs(timezone)|64); //se establece el bit 7
        if(dstGroup.getSelectedIndex()==1) 
            //Se estable a 1 el flag
          timezone|= (byte)128; //Setea el bit 8 para indicar si tiene horario de verano
        //se toman las fechas de horario de verano seleccionadas por el usuario.
         long startVerano= -1;
         // -1 is stored for both dates when the date fields were never shown.
         long endVerano= -1;
        //Se obtienen las fechas de inicio y fin del horario de verano
         if(dstStartField != null)
             startVerano = dstStartField.getDate().getTime();
         if(dstEndField != null)
             endVerano = dstEndField.getDate().getTime();
        //se guardan los datos en los registros de configuracion
		    store.setSettings((byte)languageGroup.getSelectedIndex(), timezone, startVerano, endVerano);
    }catch (RecordStoreException ee) {
        ee.printStackTrace();   
    }
  }
  
  /**
   * The picked row's text is matched against the driver names to get a driver id, which is written
   * into the slot being edited and saved. The list that opened the picker is then reloaded; for
   * the qualifying and fastest-lap lists, a new list object replaces returnList.
   */
  private void applySelection() {   
    selectedDrivers[slotIndex] = Utils.indexOfSuffix(positionList.getString(positionList.getSelectedIndex()), RaceData.drivers);
    saveSlots(returnList);    
    if(returnList==raceResultsList)
      loadRaceResults();
    else
    if(returnList==classificationList)
      loadClassification();
    else
    if(returnList==practice3List)
      loadPractice3();
    else
    if(returnList==practice2List)
      loadPractice2();
    else
    if(returnList==practice1List)
      loadPractice1();
    else 
    if(returnList==qualifyingTimesList){
       // Refreshes selectedDrivers and the classification list from the store before the times
       // list is rebuilt.
       loadClassification();
       returnList = (List) buildQualifyingList();
    } else 
    if(returnList==fastestLapList){
       try{
          // The fastest-lap pick lives in the one-element array built by handleFastestLapCommand,
          // so its only element is stored directly.
          dataStore.setFastestLapDriver(selectedDrivers[0]);
       } catch (RecordStoreException ee) {}
       returnList = (List) crearListaFastestLap();
    }
  }
  
  private void saveSlots(List associatedList) {
    try {
      // Writes selectedDrivers to the store field that matches the list, and the qualifying times
      // list shares the qualifying field. The fastest-lap list has no branch and writes nothing
      // here.
      if(associatedList==raceResultsList)
        dataStore.setRace(selectedDrivers);  
      else
      if(associatedList==classificationList)
        dataStore.setQualifying(selectedDrivers);
      else
      if (associatedList==practice3List)
        dataStore.setPractice3(selectedDrivers);
      else
      if(associatedList==practice2List)
        dataStore.setPractice2(selectedDrivers);
      else
      if(associatedList==practice1List)
        dataStore.setPractice1(selectedDrivers);
      else
      if(associatedList==qualifyingTimesList)
            dataStore.setQualifying(selectedDrivers);
    } catch (RecordStoreException ee) {
      ee.printStackTrace();
    }
  }
  
  private void clearSlot(List updatedList, byte slot, boolean saveRecord) {
    // Row slot shows its position number and the undefined text, so slot 0 reads "1. " followed by
    // it. The slot is marked -1 and saved unless the caller batches the save.
    updatedList.set(slot, (slot+1)+". "+Messages.
                                        getMessage("sinDefinir"), null);
    selectedDrivers[slot]=-1;
    if(saveRecord)
      saveSlots(updatedList);
  }
  
  private void clearClassification() {
    // Clears the driver at qualifyingPosition and sets time indices 1 to 3 to -1; a store failure
    // for a single time is ignored.
    clearSlot(classificationList, qualifyingPosition, true);
    for(int i=1; i<4; i++) {
      try {
        dataStore.setQualifyingTime(qualifyingPosition, i, -1);
      } catch (RecordStoreException ee) {}
    }
  }
  
  private void resetSlots(List affectedList) {
    // Clears every slot without saving, then writes the list once at the end.
    for(byte i=0; i<selectedDrivers.length; i++)
      clearSlot(affectedList, i, false);
    saveSlots(affectedList);
  }
  
  private void startTimer() {
    // The first title update runs at once, then every four seconds on the timer thread.
    if(timerEnabled) {    
      TimerTask task = new TimerTask() {
        public final void run() {
          updateTitle();
        }
      };
      
      timer = new Timer();
      timer.schedule(task, 0L, 4000L);
    }
  }
  
  private void updateTitle() {
    Calendar calendar = null;
    // Changes the title only while the main menu is showing. Calls alternate between the next-race
    // caption and the countdown, so each text stays up for one timer period.
    if(getDisplay().getCurrent()==mainMenuList) {
      if(titleToggle) {
        ((Screen) getDisplay().
          getCurrent()).setTitle(Messages.getMessage("proximaCarrera"));
        titleToggle=false;
      } else {
        titleToggle=true;
       calendar = getNextRaceCalendar();
       StringBuffer buffer = new StringBuffer();
       if(calendar!=null) {
         // The remaining time is held as a GMT date counted from the epoch, so whole days come
         // from dividing by 86,400,000 and hours and minutes from the calendar fields; 90,061,000
         // ms shows "1d 1h 1m".
         buffer.append(calendar.getTime().getTime()/86400000+"d "+
                       calendar.get(Calendar.HOUR_OF_DAY)+"h "+
                       calendar.get(Calendar.MINUTE)+"m");
       } else buffer.append(Messages.getMessage("proximoAno"));
       ((Screen) getDisplay().getCurrent()).setTitle(buffer.toString());
      }
    }
  }
  
  private Calendar getNextRaceCalendar() {
      boolean raceFound = false;
      long millis=0;
      // circuitDetails holds five entries per circuit with the date string first, so stepping by 5
      // visits each race date in order, and the first race with time remaining wins.
      for(int i=0; i<RaceData.circuitDetails.length; i+=5) {
        if((millis = parseRaceMillis(RaceData.circuitDetails[i])) > 0) {
              raceFound = true;
              break;
        }
      }
      // GMT keeps the calendar fields equal to the raw difference, with no local offset added.
      Calendar calendar=Calendar.getInstance(TimeZone.getTimeZone("GMT"));
      if(raceFound) {
        calendar.setTime(new Date(millis)); //tiempo que falta, contado desde el 1 de enero de 1970
      }
      return raceFound ? calendar : null;
  }
      
  private static long parseRaceMillis(String dateString) {
    Date rightTime=Utils.parseDate(dateString);
    long raceMillis=rightTime.getTime(), currentMillis=System.currentTimeMillis(); 
    // The race time minus the current time shifted by the configured offset. With offset -5, the
    // current time is moved five hours later before subtracting, and a positive result means the
    // race is still ahead.
    return raceMillis-(currentMillis-(SyncState.timeZone*3600000));
  }
  
  private static Calendar parseRaceCalendar(String dateString) {
    Date rightTime=Utils.parseDate(dateString);
    long raceMillis=rightTime.getTime(), finalMillis;
    // Shifts the stored race time by the offset plus the summer-time hours and wraps it in a
    // calendar in the default time zone for display.
    finalMillis=raceMillis+((SyncState.timeZone+
                             SyncState.summerTime) * 3600000);
    Calendar calendar=Calendar.getInstance();
    calendar.setTime(new Date(finalMillis));
    return calendar;
  }

  /**
   * Builds a fresh main menu on each call and stores it in mainMenuList, which updateTitle
   * compares with the current screen; a null title falls back to the default.
   */
  private Displayable buildMainMenu(String title) {
    Image [] images;
    if(title==null) title="F1 Movil Pro";
    mainMenuList=null;//liberar opcion escogida anteriormente
    iconImage = Utils.loadImage("/iconos.png");
    images= new Image[4];
    // Rows 0 to 3 are calendar, drivers, teams and update, matching the switch in commandAction.
    images[0]=Utils.cropFrame((byte) 0, iconImage, (byte) 14,  (byte) 14);//calendario
    images[1]=Utils.cropFrame((byte) 18, iconImage, (byte) 14,  (byte) 14);//piloto
    images[2]=Utils.cropFrame((byte) 19, iconImage, (byte) 14, (byte) 14);//team
    images[3]=Utils.cropFrame((byte) 2, iconImage, (byte) 14, (byte) 14);//actualizar
    iconImage=null;
    mainMenuList=new List(title, List.IMPLICIT, new String[] {Messages.getMessage("calendario"),
                                Messages.getMessage("pilotos"),
                                Messages.getMessage("equipos"),
                                Messages.getMessage("actualizarTablas2")}, images);
    mainMenuList.addCommand(exitCommand);
    mainMenuList.addCommand(helpCommand);
    mainMenuList.addCommand(aboutCommand);
    mainMenuList.addCommand(settingsCommand);
    mainMenuList.addCommand(updateCommand);
    mainMenuList.addCommand(resetCommand);
    mainMenuList.addCommand(registerCommand);
    mainMenuList.setCommandListener(this);
    return mainMenuList;
  }
  
  /**
   * Builds the four-row list for qualifyingPosition: the driver, then the three times read from
   * the store, with -1 shown as the undefined text.
   */
  private Displayable buildQualifyingList() {
    iconImage = Utils.loadImage("/iconos.png");
    byte index=qualifyingPosition, driverId;
    byte [] driverIds;
    driverIds=dataStore.getQualifying();
    driverId=driverIds[index];
    Image [] icons;
    String [] entries=new String[4];
    icons = new Image[4];
    // Ids below 22 get the driver icon and others the team icon; an empty slot gets its own icon
    // below.
    icons[0] = (driverId < 22) ? driverImage : teamImage;
    icons[1]=Utils.cropFrame((byte) 7, iconImage, (byte) 14,  (byte) 14);
    icons[2]=Utils.cropFrame((byte) 6, iconImage, (byte) 14,  (byte) 14);
    icons[3]=Utils.cropFrame((byte) 8, iconImage, (byte) 14,  (byte) 14);
    // Indexed first by position, then by time number 0 to 2.
    int times[][]=dataStore.getQualifyingTimes();
    if(driverId==-1) {
      entries[0] = Messages.getMessage("sinDefinir");
      icons[0]=Utils.cropFrame((byte) 3,
                               iconImage, (byte) 14, (byte) 14);
    } else {
      entries[0] = RaceData.drivers[driverId];
    }
    for(int i=0; i<3; i++) {
      if(times[index][i]==-1)
        entries[i+1]=Messages.getMessage("sinDefinir");
      else
        entries[i+1]=Utils.formatTime(times[index][i]);
    }
    // A new list object is made on every call, and the commandAction comparisons always use this
    // newest one.
    qualifyingTimesList=null;
    qualifyingTimesList = new List(Messages.getMessage("tiemposCalif"), 
                                   List.IMPLICIT, entries, icons);
    qualifyingTimesList.addCommand(homeCommand);
    qualifyingTimesList.addCommand(deleteCommand);
    qualifyingTimesList.addCommand(deleteAllCommand);
    qualifyingTimesList.addCommand(backCommand);
    qualifyingTimesList.setCommandListener(this);
    iconImage=null;
    return qualifyingTimesList;
  }
  
  /**
   * Builds a details form for the driver in the selected row. The row text is "rank.[points]
   * name", so everything after the first space is the name, which is looked up by suffix in
   * RaceData.drivers.
   */
  private Displayable buildDriverForm(byte indexItem){
    String entry;
    driverForm = null;
    String driver;
    entry=driversList.getString(indexItem);
    driver = entry.substring(entry.indexOf(" ")+1);
    final short index = Utils.indexOfSuffix(driver, RaceData.drivers);
    final byte casco = (byte) index;
    StringItem stringItem;
    
    driverForm=new Form(driver);
    
    // Ids of 22 and above have no details in driverDetails, so only a notice is shown.
    if(index>=22) {
        stringItem = new StringItem("", Messages.getMessage("noDetallePiloto"));
        driverForm.append(stringItem);
    } 
    else{
      // Ids below 12 show id+1 and the rest id+2, so id 11 shows 12 and id 12 shows 14.
      StringItem numeroPiloto = new StringItem(Messages.getMessage("numeroPiloto")+": ","\n"+((index < 12) ? index+1 : index+2));
      StringItem equipo = new StringItem(Messages.getMessage("equipo")+": ","\n"+getTeamName((byte) index));
      // driverDetails stores five entries per driver: the first labels the helmet image, and the
      // next four fill nationality, birth date, titles and podiums.
      final short baseIndex = (short) (index*5);
      StringItem nacionalidad = new StringItem(Messages.getMessage("nacionalidad")+": ","\n"+RaceData.driverDetails[baseIndex+1]);
      StringItem fechaNacimiento = new StringItem(Messages.getMessage("fechaNacimiento")+": ","\n"+RaceData.driverDetails[baseIndex+2]);
      StringItem mundiales = new StringItem(Messages.getMessage("campeonatosMundo")+": ","\n"+RaceData.driverDetails[baseIndex+3]);
      StringItem podiums = new StringItem(Messages.getMessage("podiums")+": ","\n"+RaceData.driverDetails[baseIndex+4]+" ~ 2005");    
      
      final Image cascos = Utils.loadImage("/cascos.png");
      // Helmets are 40x38 frames indexed by driver id.
      final Image casco_piloto = Utils.cropFrame(casco,cascos,(byte) 40, (byte) 38);
      ImageItem stringItemCasco = new ImageItem(RaceData.driverDetails[baseIndex],casco_piloto,ImageItem.LAYOUT_CENTER,null);
    
      driverForm.append(stringItemCasco);
      driverForm.append(numeroPiloto);
      driverForm.append(equipo);
      driverForm.append(nacionalidad);
      driverForm.append(fechaNacimiento);
      driverForm.append(mundiales);
      driverForm.append(podiums);
    }  
    driverForm.addCommand(backCommand);  
    driverForm.addCommand(homeCommand);
    driverForm.setCommandListener(this); 
    return driverForm;
  }
  
  /**
   * Builds the details form for the team in the selected row, taking the name after the first
   * space as buildDriverForm does; teamDetails holds five entries per team.
   */
  private Displayable buildTeamForm(byte indexItem){
    String entry;
    teamForm = null;
    String team;
    entry=teamsList.getString(indexItem);
    team = entry.substring(entry.indexOf(" ")+1);
    final byte team_index = Utils.indexOfSuffix(team, RaceData.teams);
    // The team's drivers are split into ids below 22 and ids of 22 or more.
    StringItem pilotosPrincipales = new StringItem(Messages.getMessage("pilotos")+": ","\n"+getDriverNames(team_index,false));
    StringItem pilotosPrueba = new StringItem(Messages.getMessage("pilotosPrueba")+": ","\n"+getDriverNames(team_index,true));   
    final byte baseIndex = (byte) (team_index*5);
    StringItem sede = new StringItem(Messages.getMessage("base")+": ","\n"+RaceData.teamDetails[baseIndex]);
    StringItem chasis = new StringItem(Messages.getMessage("chasis")+": ","\n"+ RaceData.teamDetails[baseIndex+1]);
    StringItem motor = new StringItem(Messages.getMessage("motor")+": ","\n"+RaceData.teamDetails[baseIndex+2]);
    StringItem llantas = new StringItem(Messages.getMessage("llantas")+": ","\n"+RaceData.teamDetails[baseIndex+3]);
    StringItem mundiales = new StringItem(Messages.getMessage("campeonatosMundo")+": ","\n"+RaceData.teamDetails[baseIndex+4]);
    
    final Image carros = Utils.loadImage("/carros.png");
    // Car images are 80x24 frames indexed by team.
    final Image carro_equipo = Utils.cropFrame(team_index,carros,(byte) 80, (byte) 24);
    final ImageItem stringCarroEquipo = new ImageItem(null,carro_equipo,ImageItem.LAYOUT_CENTER,null);
      
    teamForm=new Form(team);    
    teamForm.addCommand(backCommand);    
    teamForm.addCommand(homeCommand);
    teamForm.setCommandListener(this);
    
    teamForm.append(stringCarroEquipo);
    teamForm.append(pilotosPrincipales);
    teamForm.append(pilotosPrueba);
    teamForm.append(sede);
    teamForm.append(chasis);
    teamForm.append(motor);
    teamForm.append(llantas);
    teamForm.append(mundiales);
    return teamForm;
  }
  
  /**
   * Shows the race time converted with the configured offset and summer time, plus four fields
   * from circuitDetails, which holds five entries per circuit starting with the date.
   */
  private Displayable buildRaceInfoForm() {
    String month;
    String day;
    String hour;
    String minutes;
    raceInfoForm=null;
    final byte baseIndex = (byte) (raceIndex*5);
    Calendar calendar = parseRaceCalendar(RaceData.circuitDetails[baseIndex]);
    // Calendar months start at 0, hence the +1. Hour and minute get a leading zero, so 9:05 prints
    // as "09:05".
    month = (calendar.get(Calendar.MONTH)+1)+"";
    day = (calendar.get(Calendar.DAY_OF_MONTH))+"";
    hour = ((calendar.get(Calendar.HOUR_OF_DAY) < 10) ? "0"+calendar.get(Calendar.HOUR_OF_DAY) : calendar.get(Calendar.HOUR_OF_DAY)+"");
    minutes = ((calendar.get(Calendar.MINUTE) < 10) ? "0"+calendar.get(Calendar.MINUTE) : calendar.get(Calendar.MINUTE)+"");
    StringItem carrera = new StringItem(Messages.getMessage("horaCarrera")+": ","\n"+month+"/"+day+"   "+hour+":"+minutes);
    StringItem numeroVueltas = new StringItem(Messages.getMessage("numeroVueltas")+": ","\n"+RaceData.circuitDetails[baseIndex+1]);
    StringItem longitudCircuito = new StringItem(Messages.getMessage("longitudCircuito")+": ","\n"+RaceData.circuitDetails[baseIndex+2]+" Km\n");
    StringItem recordVuelta = new StringItem(Messages.getMessage("recordVuelta")+": ","\n"+RaceData.circuitDetails[baseIndex+3]);
    StringItem distanciaCompetencia = new StringItem(Messages.getMessage("distanciaCompetencia")+": ","\n"+RaceData.circuitDetails[baseIndex+4]+" Km\n");
    
    raceInfoForm = new Form(RaceData.circuits[raceIndex]);
    raceInfoForm.addCommand(backCommand);    
    raceInfoForm.addCommand(homeCommand);
    raceInfoForm.setCommandListener(this);
    raceInfoForm.append(carrera);
    raceInfoForm.append(numeroVueltas);
    raceInfoForm.append(longitudCircuito);
    raceInfoForm.append(recordVuelta);
    raceInfoForm.append(distanciaCompetencia);
    return raceInfoForm;
  }
  
  
  
  /**
   * Legend rows for the map screen, rebuilt on each visit and dropped when the user leaves.
   */
  public Displayable crearListaLeyendas(){
        iconImage = Utils.loadImage("/iconos.png");
        legendsList=null;
        
        Image [] icons = new Image[5];
        icons[0]= Utils.cropFrame((byte) 15, iconImage, (byte) 14,  (byte) 14);
        icons[1]= Utils.cropFrame((byte) 16, iconImage, (byte) 14,  (byte) 14);
        icons[2]= Utils.cropFrame((byte) 14, iconImage, (byte) 14,  (byte) 14);
        icons[3]= Utils.cropFrame((byte) 13, iconImage, (byte) 14,  (byte) 14);
        icons[4]= Utils.cropFrame((byte) 12, iconImage, (byte) 14,  (byte) 14);

        String[] names = new String[5];
        names[0]=Messages.getMessage("leyendaAdelantamiento");
        names[1]=Messages.getMessage("leyendaCurva");
        names[2]=Messages.getMessage("leyendaDireccion");
        names[3]=Messages.getMessage("leyendaSalida");
        names[4]=Messages.getMessage("leyendaSectores");

        legendsList = new List(Messages.getMessage("leyendas"), List.IMPLICIT, names, icons);
        legendsList.addCommand(backCommand);
        legendsList.addCommand(homeCommand);
        legendsList.setCommandListener(this);
        iconImage=null; 
        return legendsList;
   }

    private void loadCalendar() {
        // Builds the calendar list off the event thread, then shows it and stops the waiting
        // animation; the LoadingForm is already on screen while this runs.
        Thread queryThread= new Thread()//se carga el calendario en un hilo
        {
           public final void run()
           {
              calendarList = null;
              final Image [] images = new Image[RaceData.circuits.length];
              final Image flags = Utils.loadImage("/banderas.png");
              // Flag frames are cropped by circuit index.
              for(byte i=0; i<RaceData.circuits.length; i++)
                 images[i] = Utils.cropFrame(i, flags, (byte) 14,  (byte) 14);     
    
           final String[] items = new String[RaceData.raceDates.length];
              // Row i pairs raceDates[i] with circuits[i], so the selected index is the circuit
              // index used by selectRace and loadResults.
              for(int i=0; i<RaceData.raceDates.length; i++)//todas las fechas de carreras se insertan en la lista
                 items[i]=RaceData.raceDates[i]+" "+RaceData.circuits[i];
              calendarList = new List(Messages.getMessage("calendario"),
                                   List.IMPLICIT, items, images);
              calendarList.addCommand(backCommand);
              calendarList.setCommandListener(F1MovilME.this);
              getDisplay().setCurrent(calendarList);
              LoadingForm.setAnimating(false);
           }
        };
        queryThread.start();
    }

  private void loadDrivers() {
     // Rebuilds standings with tie-breaking and lists only drivers with points, as "rank.[points]
     // name". Ranks follow the sorted order, so the entry at index 0 with 18 points is shown as
     // "1.[18] " followed by the name.
     Thread queryThread = new Thread()
         {
           public final void run()
           {
              Utils.clearList(driversList);
              loadData(true); 
              for(short i=0; i<RaceData.driverStats.length; i++)
                  if(RaceData.driverStats[i][1]!=0)
                     driversList.append((i+1)+".["+RaceData.driverStats[i][1]+"] "+RaceData.drivers[RaceData.driverStats[i][0]], null);     
              getDisplay().setCurrent(driversList);
              LoadingForm.setAnimating(false);
           }
         };
      queryThread.start();
  }
  
  private void loadTeams() {
    // Builds team standings the same way, but lists every team, including those with no points.
    Thread queryThread= new Thread() {
       public final void run() {
        Utils.clearList(teamsList);
        computeRankings();
        for(byte i=0; i<RaceData.teamStats.length; i++)	
           teamsList.append((i+1)+".["+RaceData.teamStats[i][1]+"] "+RaceData.teams[RaceData.teamStats[i][0]], null);
        getDisplay().setCurrent(teamsList);
        LoadingForm.setAnimating(false);
      }
     };
    queryThread.start();
  } 
  
  /**
   * Recomputes driver points without sorting them, sums each team's drivers into teamStats and
   * sorts. Ties are then broken with the team positions per race that loadData filled.
   */
  private void computeRankings() {
    loadData(false);

    for(byte i=0; i<RaceData.teamSlots.length; i++) {
      // Column 0 keeps the team index so the row still identifies its team after sorting.
      RaceData.teamStats[i][0] = i;
      RaceData.teamStats[i][1] = 0;
      for(byte j=0; j<RaceData.teamSlots[i].length; j++)
        RaceData.teamStats[i][1]+=RaceData.driverStats[RaceData.teamSlots[i][j]][1];
    }
    Utils.sortByValue(RaceData.teamStats);
    resolveAllTies(teamIndexByRace, RaceData.teamStats);
  }
  
  /**
   * Scans sorted standings for runs of equal points and hands each run to resolveTies.
   * teamsWithSamePoints is indexed by standing position and holds the entry id there, with -1
   * elsewhere. With points 25, 18, 18, 10, positions 1 and 2 form a run that is resolved when 10
   * is reached.
   */
  private void resolveAllTies(byte [][] idsByRace, short [][] standings) {  
    byte [] teamsWithSamePoints = new byte[standings.length];
    boolean addedTeams=false;
    int i,j;
    
    for(i=0; i<standings.length; i++)//reset array to -1
      teamsWithSamePoints[i]=-1;

    for(i=0; i<standings.length-1; i++) {//sort check
      if(standings[i][1]==standings[i+1][1]) {//we have two teams with the same points
        teamsWithSamePoints[i]=(byte) standings[i][0];
        teamsWithSamePoints[i+1]=(byte) standings[i+1][0];
	addedTeams=true;
      } else {
        if(addedTeams) {
          resolveTies(teamsWithSamePoints, idsByRace, standings);

          for(j=0; j<standings.length; j++)//reset array to -1
            teamsWithSamePoints[j]=-1;

          addedTeams=false;
        }
      }
    }
    // A run that reaches the last row has no later different value, so it is resolved after the
    // loop.
    if(addedTeams) resolveTies(teamsWithSamePoints, idsByRace, standings);
  }

  //resolve ties for two or more teams comparing positions in races.
  private static void resolveTies(byte[] teamsWithSamePoints, byte [][] idsByRace, short [][] finalResults){
    // Orders a run of tied entries by how often each finished in each position across the
    // circuits. Starting with position 0, an entry whose count is strictly highest takes the next
    // free place, and the search moves through later positions until one entry is left, which
    // keeps the last place. If entries stay tied through all 22 positions, the sorted order is
    // kept.
    byte [] positions = new byte[finalResults.length];
    byte [] places = new byte[finalResults.length];
    int numberTies=0, matchedPositions, maxPlace, position=-1, i,j,k, firstPosition=-1;
    boolean tiesSolved=false;
    
    for(i=0; i<teamsWithSamePoints.length; i++) {
      if(teamsWithSamePoints[i]!=-1) {
        numberTies++;
        if(firstPosition < 0) firstPosition=i;
      }
    }
    
    // maxPlace is the last place in the run, and numberTies now counts unresolved entries beyond
    // the last one; for two tied entries both start at 1.
    maxPlace = --numberTies;
    
    for(i=0; i<teamsWithSamePoints.length; i++) {
      if(teamsWithSamePoints[i]!=-1)
        places[i] = (byte) maxPlace; 
      else places[i] = -1;
    }
    
    for(i=0; i<22; i++) {//count how many times each tied entry finished in position i
      // Counts for resolved entries stay -1, so they are never picked again.
      for(j=0; j<positions.length; j++)
        if(positions[j] > 0) positions[j] = 0;
    
      for(j=0; j<teamsWithSamePoints.length; j++) {
        if(teamsWithSamePoints[j]!=-1)//entry is actually tied
        for(k=0; k<RaceData.circuits.length; k++) {
          // idsByRace[k][i] is the id that finished in position i at circuit k.
          if(idsByRace[k][i] == teamsWithSamePoints[j]) positions[j]++;
        }
      }
      
      for(j=0; j<positions.length; j++) {//assign places in order
        matchedPositions=0;
        byte max=0;

        // Finds the highest count and whether another entry shares it; a shared maximum leaves
        // those entries for the next position.
        for(k=0; k<positions.length; k++) {//find the highest count
          if(positions[k] > max) {
            max=positions[k];
	          position=k;
            matchedPositions=0;
          } else
	    if(positions[k]==max)
              matchedPositions++;
        }
        
  	if(max==0) break;//nadie clasificó en este lugar y no hay otros lugares a calcular.
          
        if(matchedPositions==0) {
          // The first resolved entry gets place 0, the next place 1, and so on. Example: A won two
          // races and B one, so A gets place 0, then B, now alone with a positive count, gets
          // place 1.
          places[position]=(byte) (maxPlace - numberTies);
          positions[position]=-1; //flag this player as solved
          numberTies = Math.max(numberTies - 1, 0);
        }
      }
      if(numberTies == 0) {
        tiesSolved = true;
        break;
      }
    }
    
    // Places are offsets from the first tied row. Only the id column is rewritten, because the
    // tied rows already share the same points.
    if(tiesSolved)
      for(i=0; i<teamsWithSamePoints.length; i++)
        if(teamsWithSamePoints[i]!=-1)
          finalResults[firstPosition+places[i]][0]=(short) teamsWithSamePoints[i];
  }

  /**
   * Rebuilds the finishing orders and points for each circuit from the store. Each circuit's race
   * order is read, each finishing driver is mapped to his team index, and the first eight
   * positions score 10, 8, 6, 5, 4, 3, 2 and 1. When calculateRankings is true, the driver table
   * is also sorted and its ties resolved.
   */
  private void loadData(boolean calculateRankings) {
    try {
    teamIndexByRace=new byte[RaceData.circuits.length][22];
    driverIdsByRace = new byte[RaceData.circuits.length][22];
    byte [] datos1;

    //se inicializa la array que guarda el indice de equipos en -1
    for(int i =0; i<RaceData.circuits.length; i++){
          datos1 = new byte[]{(byte) -1, (byte) -1, (byte) -1, (byte) -1,
                               (byte) -1, (byte) -1, (byte) -1, (byte) -1,
                               (byte) -1, (byte) -1, (byte) -1, (byte) -1,
                               (byte) -1, (byte) -1, (byte) -1, (byte) -1,
                               (byte) -1, (byte) -1, (byte) -1, (byte) -1,
                               (byte) -1, (byte) -1};
        teamIndexByRace[i] = datos1;
       //inicializa la lista de pilotos de las carreras en -1.
        driverIdsByRace[i] = datos1;
    }
    for(byte i=0; i<RaceData.driverStats.length; i++) {
      // Column 0 holds the driver id so it survives sorting; column 1 holds the points.
      RaceData.driverStats[i][0] = i;
      RaceData.driverStats[i][1] = 0;
    }    

    boolean flag = false;

    for(byte i=0; i<RaceData.circuits.length; i++) {
      // Moves the store to circuit i before its race order is read.
      dataStore.selectRecord(i);

      byte [] result = dataStore.getRace(); //obtiene las posiciones de la carrera

      driverIdsByRace[i] = result;
      
      // For each position, the team whose slots contain the driver id is recorded, and the flag
      // ends the search at the first match.
      for(int j=0; j<result.length; j++) {//we translate playerIds to teamIds for each race
          for(int k=0; k<RaceData.teamSlots.length; k++) {
            for(int l=0; l<RaceData.teamSlots[k].length; l++) {
              if(RaceData.teamSlots[k][l]==result[j]) {
                teamIndexByRace[i][j]=(byte) k;
                flag=true;
                break;
              }    
              if(flag)
                break;
            }
            if(flag)
              break;
          }
          flag=false;
      }
      
      // Only positions 0 to 7 score, and -1 marks an empty slot.
      for(byte j=0; j<8; j++){
         if(result[j]!=-1)
             RaceData.driverStats[result[j]][1] += getPointsForPosition(j);
      }
    }
    if(calculateRankings) { 
      Utils.sortByValue(RaceData.driverStats);
      resolveAllTies(driverIdsByRace, RaceData.driverStats);//Check for driver ties
    }
    }catch (RecordStoreException ee) {
    ee.printStackTrace();
    }
  }

  /**
   * Points for a zero-based finishing position; positions beyond 7 score 0.
   */
  private static short getPointsForPosition(byte pos) {
    int points=0;
    switch(pos) {
    case 0:
      points=10;
    break;
    case 1:
      points=8;
    break;
    case 2:
      points=6;
    break;
    case 3:
      points=5;
    break;
    case 4:
      points=4;
    break;
    case 5:
      points=3;
    break;
    case 6:
      points=2;
    break;
    case 7:
      points=1;
    break;
    }
    return (short) points;
  }

  private void validateLicense() {
    try {
    // Checks the entered email and license number against the device serial. Each hash below is a
    // base-31 polynomial over the characters plus 254, with int overflow wrapping; for "ab" it is
    // 351*31+352 = 11233. On success, the license and a second hash built from its last digit and
    // the email are stored, and the main menu is shown.
    int serialNumber=SyncState.hardwareCode;
    String email=emailField.getString();
    // The email is lowercased so that letter case does not change the hashes.
    email=email.toLowerCase();
    long licensee=0;
    try {
      licensee=Long.parseLong(licenseField.getString());
    } catch (NumberFormatException  ee) {
      //El parseo fallará siempre que el usuario ingrese una cadena vacía 
      //o con letras. En ambos casos se puede asumir licencia=0
    }
    // The license's last digit is prefixed to the email for the stored validation value.
    String text=(int) (licensee % 10) + email;
    int p;

    int hash=0;
    for(int i=0; i < text.length(); i++) {
      p=1;
      for(int j=0; j < text.length()-i-1; j++) p *= 31;
      hash += (text.charAt(i)+254)*p;
    }

    long validation=Math.abs(hash)*10L+(int) (licensee % 10);

    text=serialNumber+"";
    int serialHash=0;
    for(int i=0; i < text.length(); i++) {
      p=1;
      for(int j=0; j < text.length()-i-1; j++) p *= 31;
      serialHash += (text.charAt(i)+254)*p;
    }

    int absSerial=Math.abs(serialHash);

    text=email;
    int emailHash=0;
    for(int i=0; i < text.length(); i++) {
      p=1;
      for(int j=0; j < text.length()-i-1; j++) p *= 31;
      emailHash += (text.charAt(i)+254)*p;
    }

    int absEmail=Math.abs(emailHash);

    // Mixes the serial and email hashes bitwise into one value, whose decimal text is hashed again
    // below.
    int mask = absSerial ^ absEmail ^ (absSerial | absEmail) | absSerial & absEmail & (absSerial ^ absEmail);

    text=mask+"";
    int maskHash=0;
    for(int i=0; i < text.length(); i++) {
      p=1;
      for(int j=0; j < text.length()-i-1; j++) p *= 31;
      maskHash += (text.charAt(i)+254)*p;
    }

    long check=Math.abs(maskHash)*10L;

    if(check+(int) ((check+(int) (licensee % 10))%10)==licensee) {
        ConfigStore config = ConfigStore.getInstance();
        // Both values are written to the configuration store through ConfigStore.
        config.setTimestamps(licensee,validation);
      
        getDisplay().setCurrent(mainMenuList);
    }
    else {
      // Status 1 uses state 3, which reopens the register form after the notice; other statuses
      // use state 6, which returns to the main menu.
      if(SyncState.flagC==1)
        showInfo((byte) 3, Messages.getMessage("licenciaInvalida"),
                           "/res/info.png", false);
        else {
          showInfo((byte) 6, Messages.getMessage("licenciaInvalida"),
                             "/res/info.png", false);
       }
          getDisplay().setCurrent(infoScreen);
       }

    }catch (RecordStoreException ee) {
    ee.printStackTrace();
    }
  }
  
  private boolean checkLicense() {
      // Decides from the license status in SyncState whether startup may continue. When it may
      // not, an info screen is shown with a state that decides what follows.
      boolean canProceed=false;
      String text="";
      long timeDifference;
      try {
      switch(SyncState.flagC) {
        case -1:
          // Status -1 allows use for 864,000,000 ms, ten days, measured from the created time in
          // either direction. After that the status is saved as 1, and state 3 leads to the
          // register form.
          timeDifference=Math.abs(System.currentTimeMillis()-SyncState.timeA);
          if(timeDifference < 864000000)
         	  canProceed=true;
          else {
	        screenState=3;
	        ConfigStore config=ConfigStore.getInstance();
            config.setStatus ((byte) 1);
            text=Messages.getMessage("licenciaExpirada");
          }
        break;
        case 0:
  	      canProceed=true;
        break;
        case 1:
          // Status 1 goes to the register form after the notice.
          screenState=3;
          text=Messages.getMessage("licenciaExpirada");
        break;
        case 2:
          // Statuses 2 and 3 use state 4, whose accept quits the application.
          screenState=4;
          text=Messages.getMessage("licenciaPirata");
        break;
        case 3:
          screenState=4;
          text= Messages.getMessage("licenciaUsada");
        break;
      }
      if(!canProceed) {
        showInfo(screenState, text, "/res/info.png", false);
        getDisplay().setCurrent(infoScreen);
      }
    } catch (RecordStoreException ee) {
      ee.printStackTrace();
    }
      return canProceed;
  }

  private Display getDisplay() {
    return Display.getDisplay(this);
  }
  
  private void exitApp() {
    // Clears the display, releases resources through destroyApp and tells the platform that the
    // MIDlet has ended.
    getDisplay().setCurrent(null);
    destroyApp(true);
    notifyDestroyed();
  }

  public void startApp() {
    // The license is checked on every start, resumes included.
    if(checkLicense()) {
        if(!started) {
            started=true;
            Image splashImage=Utils.loadImage("/res/entrada.png");
            // The first start shows a splash screen that hands over to a new main menu; later
            // starts only reopen the store closed by pauseApp.
            SplashCanvas splash=new SplashCanvas(this, getDisplay(),buildMainMenu(null), splashImage);
            splash.show();
        } else {
            try {
                dataStore.reopen();
            } catch (RecordStoreException ee) {}
        }
    }
  }

  public void pauseApp() {
    // Only the results store is closed here; the title timer is not cancelled.
    if(dataStore!=null)
      dataStore.shutdown();
  }

  public void destroyApp(boolean unconditional) {
    // Stops the title and progress timers, closes the results store and erases it if the reset
    // confirmation set deleteOnExit, then drops references to screens and commands.
    try {
      if(timer!=null)
        timer.cancel();
      if(loadingScreen!=null)
        loadingScreen.cancelTimer();
      if(dataStore!=null)
        dataStore.shutdown();
      if(deleteOnExit)
        dataStore.erase();
      homeCommand=null;
      exitCommand=null;
      helpCommand=null;
      aboutCommand=null;
      settingsCommand=null;
      updateCommand=null;
      resetCommand=null;
      acceptCommand=null;
      cancelCommand=null;
      backCommand=null;
      deleteCommand=null; deleteAllCommand=null;
      registerCommand=null;
      languageGroup=null;
      timezoneGauge=null; timezoneItem=null;
      deviceItem=null; emailField=null;
      licenseField=null;
      aboutAlert=null; helpForm=null;
      settingsForm=null; raceInfoForm=null;
      driverForm=null; teamForm=null;
      confirmScreen=null;
      infoScreen=null;
      registerForm=null; qualifyingTimesList=null;
      positionList=null; calendarList=null;
      raceMenuList=null; resultsOptionsList=null;
      raceResultsList=null; classificationList=null;
      practice3List=null; practice2List=null;
      practice1List=null; driversList=null;
      teamsList=null; mainMenuList=null;
      returnList=null; mapScreen=null;
      loadingScreen=null; driverImage=null;
      teamImage=null; updateThread=null;
      dataStore=null; selectedDrivers=null;
    }  catch (RecordStoreException ee) {
      ee.printStackTrace();
     }
  }
  
  private void initDataStore() {
    try {
    // Opens the results store and fills it from a bundled resource the first time, when no record
    // store of that name exists yet.
    if(!Utils.recordStoreExists("resultados")) {
      dataStore=ResultsStore.getInstance();
      dataStore.populateFromResource();
    } else {
      dataStore=ResultsStore.getInstance();
    }
     }  catch (RecordStoreException ee) {
      ee.printStackTrace();
     }
  }

 /**
  * Ejecutar carga de la base de datos e iniciar el temporizador del titulo.
  *
  */
  public void run() {
      // Opens the store first, then starts the title timer.
      initDataStore();
      startTimer();
  }

  /**
   * Guarda en los registros el byte[] recibido como respuesta del servlet.
   * En caso de error al guardar, se presenta en pantalla la información del error.
   * Lo anterior se presenta a traves del cuadro de dialogo mensajes "aboutAlert".
   *
   */
  public void setRespuestaServlet(byte[] respuesta) {
    // Stores the update payload through dataStore and reports the outcome in the shared alert
    // before returning to a new main menu. The size shown is the byte count divided by 1000, so
    // 2,500 bytes shows 2.
    String mensajeRespuesta;
    try {
      dataStore.writeRecords(respuesta, (byte) 0);
      mensajeRespuesta=Messages.getMessage("actualizacionCompleta")+" "+
                       respuesta.length/1000+" Kbytes";
    } catch(RecordStoreException ee) {
      ee.printStackTrace();
      mensajeRespuesta= Messages.getMessage("errorActualizando");//error
    }
    //muestra el mensaje según resultado.
    aboutAlert.setTitle(Messages.getMessage("actualizarTablas"));
    aboutAlert.setString(mensajeRespuesta);
    aboutAlert.setType(AlertType.CONFIRMATION);
    aboutAlert.setTimeout(Alert.FOREVER);

    getDisplay().setCurrent(aboutAlert, buildMainMenu(null));
  }
  
 /**
  * Ejecutar acciones dependiendo de la respuesta de la confirmación.
  *
  */
  public void ejecutarAccionesConfirmacion(Command response) {
    // screenState, set by showInfo, says which question confirmScreen asked: 1 exit, 2 reset and
    // exit, 7 fastest lap, 8 qualifying position, 9 a whole slot list.
    switch(screenState) {
      case 1:
       if(response==acceptCommand)
        exitApp();
       else //cancelCommand
        getDisplay().setCurrent(buildMainMenu(null));
      break;
      case 2:
        if(response==acceptCommand) {
          deleteOnExit=true;
          exitApp();
        } else
          getDisplay().setCurrent(buildMainMenu(null));
      break;
      case 7:
        if(response==acceptCommand) {
            try {
              // The driver and the time are cleared together, then the list is rebuilt from the
              // store.
              dataStore.setFastestLapDriver((byte) -1); 
              dataStore.setFastestLapTime(-1);
              getDisplay().setCurrent(crearListaFastestLap());
            } catch (RecordStoreException ee) {}
        }else
          getDisplay().setCurrent(pendingScreen);
      break;
      case 8:
        if(response==acceptCommand) {
          clearClassification();
          // Dropped because the times list is rebuilt from the store on the next visit.
          qualifyingTimesList=null;
          getDisplay().setCurrent(classificationList);
        } else
          getDisplay().setCurrent(pendingScreen);
      break;
      case 9:
        if(response==acceptCommand)
          resetSlots((List) pendingScreen);
        // Both answers return to the list; accept first resets and saves all of its slots.
        getDisplay().setCurrent(pendingScreen);
      break;
    }
  }

 /**
  * Ejecutar acciones dependiendo de la respuesta de la informacion.
  *
  */
  public void ejecutarAccionesInformacion() {
    // States 1, 2, 5 and 6 return to the main menu, 3 opens the register form and 4 quits.
    switch(screenState) {
      case 1:
        getDisplay().setCurrent(
                buildMainMenu(null));
      break;
      case 2: case 5: case 6:
          getDisplay().setCurrent(
                  buildMainMenu(null));
      break;
      case 3: //licencia expirada o invalida
          getDisplay().setCurrent(buildRegisterForm());
      break;
      case 4: //licencia pirata o usada
          exitApp();
      break;
    }
  }

 /**
  * mostrar alerta por los casos de excepcion.
  *
  */
  public void alertaPorExcepcion(String titulo, String cuerpo, AlertType tipo){
    // Reuses the about alert. With license status 1, 2 or 3, the application quits instead of
    // showing it.
    aboutAlert.setTitle(titulo);
    aboutAlert.setString(cuerpo);
    aboutAlert.setTimeout(Alert.FOREVER);
    aboutAlert.setType(tipo);
    boolean expired = SyncState.flagC == 1;
    boolean pirated = SyncState.flagC == 2;
    if(!(expired | pirated) && SyncState.flagC != 3)
        getDisplay().setCurrent(aboutAlert, buildMainMenu(null));
    else
        exitApp();
  }
  
/**
 * Formulario de registro de la licencia
 *
 */
  private Displayable buildRegisterForm() {
    // Rebuilt on each call so the fields start empty and show the current hardware code;
    // validateLicense reads emailField and licenseField.
    registerForm=null;
    registerTextItem=new StringItem("", Messages.getMessage("textoRegistro")+"\n\n");
    deviceItem=new StringItem(Messages.getMessage("numeroDispositivo"), "\n"+SyncState.hardwareCode);
    emailField=new TextField(Messages.getMessage("email"), "", 60, TextField.ANY);
    licenseField=new TextField(Messages.getMessage("numeroLicencia"), "", 20, TextField.ANY);
    registerForm=new Form(Messages.getMessage("registrar"));
    registerForm.append(registerTextItem);
    registerForm.append(deviceItem);
    registerForm.append(emailField);
    registerForm.append(licenseField);
    registerForm.addCommand(acceptCommand);
    registerForm.addCommand(cancelCommand);
    registerForm.setCommandListener(this);
    return registerForm;
  }


  private static String getTeamName(byte driverIndex) {
    // Returns the name of the first team whose slots contain the id, or an empty string when none
    // does.
    for(byte i=0; i<RaceData.teamSlots.length; i++)
      for(byte j=0; j<RaceData.teamSlots[i].length; j++)
        if(RaceData.teamSlots[i][j]==driverIndex)
          return RaceData.teams[i];
        return "";
  }

  private static String getDriverNames(byte teamIndex, boolean prueba) {
    // Lists one name per line: with prueba true the team's ids of 22 and above, otherwise those
    // below 22.
    StringBuffer nombres=new StringBuffer(4);
    for(byte i=0; i<RaceData.teamSlots[teamIndex].length; i++) {
       if(prueba){//Pilotos de prueba
          if(RaceData.teamSlots[teamIndex][i]>=22){//Condicion si el piloto es de prueba.
              nombres.append(RaceData.drivers[RaceData.teamSlots[teamIndex][i]]);
              nombres.append("\n");
          }
        } else{ //pilotos titulares
            if(RaceData.teamSlots[teamIndex][i]<22){ 
                nombres.append(RaceData.drivers[RaceData.teamSlots[teamIndex][i]]);
                nombres.append("\n");
            }
       }
    }
    return nombres.toString();
  }

  private void fillSlotList(List slotList, String slotTitle, 
                            byte [] driverIds) {
    // selectedDrivers becomes the array passed in, so later picks and clears change that array and
    // saveSlots writes it back.
    this.selectedDrivers=driverIds;
    Utils.clearList(slotList);
    slotList.setTitle(RaceData.circuits[raceIndex]+"-"+slotTitle);
    // Row i shows position i+1, as "3. " plus the name, or the undefined text for -1. That
    // undefined text is what classification selection and crearSetupTiempo test for.
    for(byte i=0; i<driverIds.length; i++) {
      if(driverIds[i]!=-1) {
        Image icon=(driverIds[i]<22) ? driverImage : teamImage;
        slotList.append((i+1)+". "+RaceData.drivers[driverIds[i]], icon);
      }
      else
        slotList.append((i+1)+". "+Messages.
                                   getMessage("sinDefinir"), null);
    }
  }

  private void loadRaceResults() {
    // Each of the five loaders points selectedDrivers at one result type of the selected circuit.
    fillSlotList(raceResultsList,  Messages.getMessage("carrera"), dataStore.getRace());
  }

  private void loadClassification() {
    fillSlotList(classificationList, Messages.getMessage("clasificacion"), dataStore.getQualifying());
  }

  private void loadPractice3() {
    fillSlotList(practice3List, Messages.getMessage("practica3"), dataStore.getPractice3());
  }

  private void loadPractice2() {
    fillSlotList(practice2List, Messages.getMessage("practica2"), dataStore.getPractice2());
  }

  private void loadPractice1() {
    fillSlotList(practice1List, Messages.getMessage("practica1"), dataStore.getPractice1());
  }

  private void openSlotPicker(List sourceList) {
    // Uses the list's selected row as the slot to fill.
    int index=sourceList.getSelectedIndex();
    showPositionPicker(sourceList, index);
  }

  private void showPositionPicker(List sourceList, int sourceIndex) {
    // Remembers the slot and the list to return to, then lists only drivers not already in
    // selectedDrivers, so a driver cannot take two slots of the same result.
    slotIndex=(byte) sourceIndex;
    Utils.clearList(positionList);
    returnList=sourceList;
    positionList.setTitle(RaceData.circuits[raceIndex]+" Pos "+
                         (slotIndex+1));
    for(byte i=0; i<RaceData.drivers.length; i++) {
      if(!Utils.contains(i, selectedDrivers)) {
        Image icon = (i < 22) ? driverImage : teamImage;
        positionList.append(RaceData.drivers[i], icon);
      }
    }
  }

/**
 * Formulario de configuración: idioma, zona horaria y horario de verano.
 */
  public Displayable crearPantallaconfiguracion() {
    // Builds the settings form from SyncState. When summer time is set, itemStateChanged is called
    // directly to append the date fields, which are then loaded with the stored start and end
    // dates.
    settingsForm=null;
    languageGroup= new ChoiceGroup(Messages.getMessage("idioma"), 
                                   Choice.EXCLUSIVE);
    languageGroup.append(Messages.getMessage("espanol"), null);
    languageGroup.append(Messages.getMessage("ingles"), null);

    timezoneItem = new StringItem(Messages.getMessage("zonaHoraria"), "\n");
    // A maximum of 25 allows offsets from -12 to +13; the initial 7 is replaced at once by the
    // stored offset plus 12.
    timezoneGauge = new Gauge(null, true, 25, 7);
    timezoneItem.setText(formatOffset(SyncState.timeZone));
    timezoneGauge.setValue(SyncState.timeZone + 12);
    StringItem summerTimeItem=new StringItem(null, "\n"+Messages.getMessage("horarioVerano"));
    dstGroup= new ChoiceGroup(null, Choice.EXCLUSIVE);
    dstGroup.append(Messages.getMessage("no"), null);
    dstGroup.append(Messages.getMessage("si"), null);
     //Asignar valor para horario de verano
      if(SyncState.summerTime != 0){
       boolean [] tmp=new boolean[]{false,true};
       dstGroup.setSelectedFlags(tmp);
      }
    settingsForm= new Form(Messages.getMessage("configuracion"), new Item[] {});
    settingsForm.addCommand(backCommand);
    settingsForm.addCommand(acceptCommand);
    settingsForm.append(languageGroup);
    settingsForm.append(timezoneGauge);
    settingsForm.append(timezoneItem);
    settingsForm.append(summerTimeItem);
    settingsForm.append(dstGroup);
    if(SyncState.summerTime != 0) { //se muestran las fechas guardadas del horario de verano
      // settingsForm must already be assigned and hold dstGroup, since the handler appends to it.
      itemStateChanged(dstGroup);
      try {
        dstStartField.setDate(new Date(ConfigStore.getInstance().getSummerStart()));
        dstEndField.setDate(new Date(ConfigStore.getInstance().getSummerEnd()));
      } catch (RecordStoreException ee) {
        ee.printStackTrace();
      }
    }
    settingsForm.setCommandListener(this);
    settingsForm.setItemStateListener(this);
    return settingsForm;
  }
    
    
     /**
      * A two-row list of race results and fastest lap, matching the switch on resultsList in
      * commandAction.
      */
     public Displayable crearOpcionesResultados(){
        iconImage = Utils.loadImage("/iconos.png");
        resultsList = null;
        resultsList = new List(Messages.getMessage("resultados"), List.IMPLICIT);
        resultsList.append(Messages.getMessage("raceResults"),
                           Utils.cropFrame((byte) 4, iconImage, (byte) 14, (byte) 14));
        resultsList.append(Messages.getMessage("vueltaMasRapida"),
                           Utils.cropFrame((byte) 11, iconImage, (byte) 14, (byte) 14));
        resultsList.addCommand(backCommand);
        resultsList.addCommand(homeCommand);
        resultsList.setCommandListener(this);
        iconImage=null;
        return resultsList;  
     }
     
    /**
     * Two rows from the store for the selected circuit: the driver and the lap time, each shown as
     * the undefined text when -1.
     */
    public Displayable crearListaFastestLap(){
        iconImage = Utils.loadImage("/iconos.png");
        byte driverId = dataStore.getFastestLapDriver();
        int timeValue = dataStore.getFastestLapTime();
        String  [] entries = new String[2];
        Image [] icons = new Image[2];
        icons[0] = (driverId < 22) ? driverImage : teamImage;
        icons[1] = Utils.cropFrame((byte) 9, iconImage, (byte) 14,  (byte) 14);
        if(driverId==-1) {
          entries[0] = Messages.getMessage("sinDefinir");
          icons[0] = Utils.cropFrame((byte) 3, iconImage, (byte) 14, (byte) 14);
          iconImage=null;
        } else {
          entries[0] = RaceData.drivers[driverId];
        }
        if(timeValue==-1)
          entries[1] = Messages.getMessage("sinDefinir");
        else
          entries[1] = Utils.formatTime(timeValue);
        
        fastestLapList=null;
        fastestLapList = new List(Messages.getMessage("vueltaMasRapida"),
                                   List.IMPLICIT, entries, icons);
        fastestLapList.addCommand(homeCommand);
        fastestLapList.addCommand(deleteCommand);
        fastestLapList.addCommand(deleteAllCommand);
        fastestLapList.addCommand(backCommand);
        fastestLapList.setCommandListener(this);
        return fastestLapList;
    }

  
    /**
     * Builds the three-field time form, prefilled when the text is a time of the form
     * minutes:seconds.milliseconds; "1:23.456" fills 1, 23 and 456. The field lengths limit input
     * to one, two and three digits.
     */
    public Displayable crearSetupTiempo(String time){
       // Labels end in padding spaces, and itemStateChanged finds the seconds field by its exact
       // label.
       TextField minutesField = new TextField(Messages.getMessage("minutos")+":       ", "", 1, TextField.NUMERIC); 
       TextField secondsField = new TextField(Messages.getMessage("segundos")+":      ", "", 2, TextField.NUMERIC);
       TextField millisField = new TextField(Messages.getMessage("milisegundos")+": ", "", 3, TextField.NUMERIC); 
       if(!time.equals(Messages.getMessage("sinDefinir"))) {
         //el tiempo tiene el formato minutos:segundos.milisegundos
         String minutes = time.substring(0, time.indexOf(":"));
         String seconds = time.substring(time.indexOf(":")+1, time.indexOf("."));
         String millis = time.substring(time.indexOf(".")+1, time.length());
         minutesField.setString(minutes);
         secondsField.setString(seconds);
         millisField.setString(millis);
       }
       timeForm=null;
       timeForm=new Form(Messages.getMessage("confTiempo"));
       timeForm.append(minutesField);
       timeForm.append(secondsField);
       timeForm.append(millisField);
       timeForm.addCommand(acceptCommand);
       timeForm.addCommand(homeCommand);
       timeForm.addCommand(cancelCommand);
       // The item listener catches seconds of 60 or more while the user types.
       timeForm.setItemStateListener(this);
       timeForm.setCommandListener(this);
       return timeForm;
    }
}
