/*
 * Builds a fixed, in-memory catalogue of starter blueprints and the modules they use, with display
 * text in English, Spanish, French and German. The public list and map are filled once, when the
 * object is first accessed, through private factory helpers that wrap each set of four strings in
 * a HydraText. A blueprint names its modules only by HydraModuleId, split into a default set and
 * an optional set, and callers turn those ids into field lists through module(). Each field
 * proposal carries a stable id, a localized label, a field type, a required flag and, for status
 * fields, an open/done option list.
 */
package com.jalrofen.hydrapocket.core.creation.blueprint

import com.jalrofen.hydrapocket.core.creation.model.HydraBlueprintDifficulty
import com.jalrofen.hydrapocket.core.creation.model.HydraFieldProposal
import com.jalrofen.hydrapocket.core.creation.model.HydraModuleId
import com.jalrofen.hydrapocket.core.schema.model.HydraFieldType
import com.jalrofen.hydrapocket.core.schema.model.HydraText

object HydraBlueprintRegistry {
    /**
     * The private blueprint helper stamps this value into every blueprint below, so changing it
     * changes the version carried by all eight entries.
     */
    const val REGISTRY_VERSION = 1

    /**
     * Order is kept and lookup returns the first match, so a second entry with an existing id
     * could never be found. The optional set may be left out and then defaults to empty, as for
     * expense_tracker and self_employed. No module id appears in both the default and the optional
     * set of the same blueprint.
     */
    val blueprints: List<HydraBlueprint> = listOf(
        blueprint("simple_task_list", "Task list", "Lista de tareas", "Liste de tâches", "Aufgabenliste", HydraBlueprintDifficulty.SIMPLE, setOf(HydraModuleId.TASKS), setOf(HydraModuleId.CHECKLISTS, HydraModuleId.HOME, HydraModuleId.HABITS, HydraModuleId.STUDY)),
        blueprint("expense_tracker", "Expense tracker", "Control de gastos", "Suivi des dépenses", "Ausgabenübersicht", HydraBlueprintDifficulty.SIMPLE, setOf(HydraModuleId.EXPENSES)),
        blueprint("inventory", "Inventory", "Inventario", "Inventaire", "Inventar", HydraBlueprintDifficulty.GUIDED, setOf(HydraModuleId.ITEMS), setOf(HydraModuleId.COLLECTIONS)),
        blueprint("customer_job_tracker", "Customers and jobs", "Clientes y trabajos", "Clients et travaux", "Kunden und Aufträge", HydraBlueprintDifficulty.GUIDED, setOf(HydraModuleId.CUSTOMERS, HydraModuleId.JOBS), setOf(HydraModuleId.PAYMENTS, HydraModuleId.MATERIALS, HydraModuleId.SUPPLIERS, HydraModuleId.ORDERS, HydraModuleId.HOURS, HydraModuleId.INCIDENTS)),
        blueprint("vehicle_maintenance", "Vehicle maintenance", "Mantenimiento de vehículos", "Entretien des véhicules", "Fahrzeugwartung", HydraBlueprintDifficulty.GUIDED, setOf(HydraModuleId.VEHICLES, HydraModuleId.MAINTENANCE), setOf(HydraModuleId.EXPENSES)),
        blueprint("project_tracker", "Project tracker", "Gestión de proyectos", "Suivi de projets", "Projektübersicht", HydraBlueprintDifficulty.GUIDED, setOf(HydraModuleId.PROJECTS, HydraModuleId.TASKS), setOf(HydraModuleId.HOURS, HydraModuleId.EXPENSES)),
        blueprint("self_employed", "Self-employed workspace", "Gestión de autónomo", "Gestion d’indépendant", "Selbstständigen-Verwaltung", HydraBlueprintDifficulty.COMPLETE, setOf(HydraModuleId.CUSTOMERS, HydraModuleId.JOBS, HydraModuleId.MATERIALS, HydraModuleId.EXPENSES, HydraModuleId.PAYMENTS, HydraModuleId.SUMMARY)),
        blueprint("personal_mini_erp", "Personal mini ERP", "Mini ERP personal", "Mini ERP personnel", "Persönliches Mini-ERP", HydraBlueprintDifficulty.COMPLETE, setOf(HydraModuleId.ITEMS, HydraModuleId.SUPPLIERS, HydraModuleId.ORDERS, HydraModuleId.EXPENSES, HydraModuleId.PAYMENTS, HydraModuleId.SUMMARY), setOf(HydraModuleId.CUSTOMERS, HydraModuleId.JOBS, HydraModuleId.HOURS, HydraModuleId.INCIDENTS, HydraModuleId.CHECKLISTS, HydraModuleId.COLLECTIONS)),
    )

    /**
     * Turning the list into a map with associateBy keeps only the last entry for any repeated id,
     * and it would do so without an error. Every module id used by the blueprints above has an
     * entry here, which module() depends on. Within a module, fields keep the order they are
     * passed in.
     */
    val modules: Map<HydraModuleId, HydraBlueprintModule> = listOf(
        module(HydraModuleId.TASKS, "Tasks", "Tareas", "Tâches", "Aufgaben", textField("title", "Title", "Título", "Titre", "Titel", required = true), statusField("status"), dateField("due_date")),
        module(HydraModuleId.EXPENSES, "Expenses", "Gastos", "Dépenses", "Ausgaben", textField("description", "Description", "Descripción", "Description", "Beschreibung", required = true), payment("amount"), dateField("date"), textField("category", "Category", "Categoría", "Catégorie", "Kategorie")),
        module(HydraModuleId.ITEMS, "Inventory", "Inventario", "Inventaire", "Inventar", textField("name", "Name", "Nombre", "Nom", "Name", required = true), integer("quantity"), statusField("status"), textField("location", "Location", "Ubicación", "Emplacement", "Ort")),
        module(HydraModuleId.CUSTOMERS, "Customers", "Clientes", "Clients", "Kunden", textField("name", "Name", "Nombre", "Nom", "Name", required = true), textField("phone", "Phone", "Teléfono", "Téléphone", "Telefon"), textField("email", "Email", "Email", "E-mail", "E-Mail"), notesField()),
        module(HydraModuleId.JOBS, "Jobs", "Trabajos", "Travaux", "Aufträge", textField("description", "Description", "Descripción", "Description", "Beschreibung", required = true), dateField("date"), statusField("status"), payment("amount")),
        module(HydraModuleId.MATERIALS, "Materials", "Materiales", "Matériaux", "Materialien", textField("name", "Name", "Nombre", "Nom", "Name", required = true), integer("quantity"), payment("cost")),
        module(HydraModuleId.PAYMENTS, "Payments", "Cobros", "Paiements", "Zahlungen", textField("concept", "Concept", "Concepto", "Objet", "Zweck", required = true), payment("amount"), dateField("date"), statusField("status")),
        module(HydraModuleId.VEHICLES, "Vehicles", "Vehículos", "Véhicules", "Fahrzeuge", textField("name", "Vehicle", "Vehículo", "Véhicule", "Fahrzeug", required = true), textField("plate", "Registration", "Matrícula", "Immatriculation", "Kennzeichen"), integer("mileage")),
        module(HydraModuleId.MAINTENANCE, "Maintenance", "Mantenimiento", "Entretien", "Wartung", textField("description", "Work", "Trabajo", "Intervention", "Arbeit", required = true), dateField("date"), integer("mileage"), payment("cost")),
        module(HydraModuleId.PROJECTS, "Projects", "Proyectos", "Projets", "Projekte", textField("name", "Name", "Nombre", "Nom", "Name", required = true), statusField("status"), dateField("due_date"), notesField()),
        module(HydraModuleId.SUPPLIERS, "Suppliers", "Proveedores", "Fournisseurs", "Lieferanten", textField("name", "Name", "Nombre", "Nom", "Name", required = true), textField("phone", "Phone", "Teléfono", "Téléphone", "Telefon"), textField("email", "Email", "Email", "E-mail", "E-Mail")),
        module(HydraModuleId.ORDERS, "Orders", "Pedidos", "Commandes", "Bestellungen", textField("reference", "Reference", "Referencia", "Référence", "Referenz", required = true), dateField("date"), payment("amount"), statusField("status")),
        module(HydraModuleId.HOURS, "Work hours", "Horas", "Heures", "Arbeitsstunden", dateField("date"), decimalField("hours"), notesField()),
        module(HydraModuleId.INCIDENTS, "Issues", "Incidencias", "Incidents", "Vorfälle", textField("title", "Issue", "Incidencia", "Incident", "Vorfall", required = true), statusField("status"), dateField("date")),
        module(HydraModuleId.CHECKLISTS, "Checklists", "Checklists", "Listes de contrôle", "Checklisten", textField("item", "Item", "Elemento", "Élément", "Punkt", required = true), statusField("status")),
        module(HydraModuleId.HOME, "Home", "Hogar", "Maison", "Haushalt", textField("item", "Item", "Elemento", "Élément", "Eintrag", required = true), notesField()),
        module(HydraModuleId.HABITS, "Habits", "Hábitos", "Habitudes", "Gewohnheiten", textField("name", "Habit", "Hábito", "Habitude", "Gewohnheit", required = true), statusField("status")),
        module(HydraModuleId.STUDY, "Study", "Estudio", "Études", "Lernen", textField("topic", "Topic", "Tema", "Sujet", "Thema", required = true), statusField("status"), dateField("date")),
        module(HydraModuleId.COLLECTIONS, "Collections", "Colecciones", "Collections", "Sammlungen", textField("name", "Item", "Elemento", "Élément", "Objekt", required = true), textField("category", "Category", "Categoría", "Catégorie", "Kategorie"), notesField()),
        module(HydraModuleId.SUMMARY, "Summary", "Resumen", "Résumé", "Übersicht", textField("note", "Overview note", "Nota de resumen", "Note de synthèse", "Übersichtsnotiz")),
    ).associateBy { it.id }

    /**
     * Does a linear scan of the eight blueprints and returns null for any id not listed, including
     * an empty string.
     */
    fun blueprint(id: String): HydraBlueprint? = blueprints.firstOrNull { it.id == id }
    /**
     * getValue throws NoSuchElementException when the id has no entry in modules, so it does not
     * fail quietly on a missing module.
     */
    fun module(id: HydraModuleId): HydraBlueprintModule = modules.getValue(id)

    /**
     * The title is built from the four strings, but every blueprint gets the same "guided starting
     * point" description. The difficulty and both module sets are passed through unchanged.
     */
    private fun blueprint(id: String, en: String, es: String, fr: String, de: String, difficulty: HydraBlueprintDifficulty, defaults: Set<HydraModuleId>, optional: Set<HydraModuleId> = emptySet()) =
        HydraBlueprint(id, REGISTRY_VERSION, localized(en, es, fr, de), localized("A guided starting point", "Un punto de partida guiado", "Un point de départ guidé", "Ein geführter Ausgangspunkt"), difficulty, defaults, optional)

    /**
     * The vararg fields are turned into a list in the order they were given.
     */
    private fun module(id: HydraModuleId, en: String, es: String, fr: String, de: String, vararg fields: HydraFieldProposal) =
        HydraBlueprintModule(id, localized(en, es, fr, de), fields.toList())

    /**
     * required defaults to false. In most modules only the first text field sets it to true, and
     * the SUMMARY note leaves it false.
     */
    private fun textField(id: String, en: String, es: String, fr: String, de: String, required: Boolean = false) =
        HydraFieldProposal(id, localized(en, es, fr, de), HydraFieldType.TEXT, required)

    /**
     * Every module that adds notes gets the same id "notes" and a multiline text type.
     */
    private fun notesField() = HydraFieldProposal("notes", localized("Notes", "Notas", "Notes", "Notizen"), HydraFieldType.MULTILINE_TEXT)
    /**
     * The label is chosen from the id: "quantity" gives the Quantity labels and any other id gives
     * the Mileage labels. For example, integer("mileage") yields "Mileage" and "Kilometraje".
     */
    private fun integer(id: String) = HydraFieldProposal(id, localized(if (id == "quantity") "Quantity" else "Mileage", if (id == "quantity") "Cantidad" else "Kilometraje", if (id == "quantity") "Quantité" else "Kilométrage", if (id == "quantity") "Menge" else "Kilometerstand"), HydraFieldType.INTEGER)
    /**
     * The label is always the Hours text, whatever id is passed.
     */
    private fun decimalField(id: String) = HydraFieldProposal(id, localized("Hours", "Horas", "Heures", "Stunden"), HydraFieldType.DECIMAL)
    /**
     * Only the id "cost" gets the Cost labels. Any other id, such as "amount", gets
     * Amount/Importe/Montant/Betrag, and in both cases the type is CURRENCY.
     */
    private fun payment(id: String) = HydraFieldProposal(id, localized(if (id == "cost") "Cost" else "Amount", if (id == "cost") "Coste" else "Importe", if (id == "cost") "Coût" else "Montant", if (id == "cost") "Kosten" else "Betrag"), HydraFieldType.CURRENCY)
    /**
     * "due_date" gets the due-date wording, for example "Fällig am", and every other id gets the
     * plain Date wording.
     */
    private fun dateField(id: String) = HydraFieldProposal(id, localized(if (id == "due_date") "Due date" else "Date", if (id == "due_date") "Fecha límite" else "Fecha", if (id == "due_date") "Échéance" else "Date", if (id == "due_date") "Fällig am" else "Datum"), HydraFieldType.DATE)
    /**
     * The label is the same for every status field. The options list holds the stored keys "open"
     * and "done", in that order, each paired with its own localized label.
     */
    private fun statusField(id: String) = HydraFieldProposal(id, localized("Status", "Estado", "Statut", "Status"), HydraFieldType.STATUS, options = listOf("open" to localized("Open", "Pendiente", "Ouvert", "Offen"), "done" to localized("Done", "Hecho", "Terminé", "Erledigt")))

    /**
     * The map is keyed by the language codes en, es, fr and de. fallbackLocale is set to "en", a
     * key that is always present in the map built here.
     */
    fun localized(en: String, es: String, fr: String, de: String) = HydraText(localizations = mapOf("en" to en, "es" to es, "fr" to fr, "de" to de), fallbackLocale = "en")
}
