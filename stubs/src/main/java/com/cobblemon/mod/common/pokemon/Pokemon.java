// Stand-in for Cobblemon's Pokemon: the values the mod reads, written to and read from NBT whole.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.abilities.Ability;
import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.api.moves.MoveSet;
import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.api.types.tera.TeraType;
import com.cobblemon.mod.common.pokemon.status.PersistentStatus;
import com.cobblemon.mod.common.pokemon.status.PersistentStatusContainer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_5250;
import net.minecraft.class_5455;
import net.minecraft.class_7923;

public class Pokemon {
    private UUID uuid = UUID.randomUUID();
    private Species species = new Species("bulbasaur");
    private class_5250 nickname;
    private int level = 1;
    private boolean shiny;
    private Gender gender = Gender.GENDERLESS;
    private Nature nature = new Nature(class_2960.method_60655("cobblemon", "hardy"));
    private Ability ability;
    private FormData form = new FormData("Normal");
    private class_1799 heldItem = class_1799.field_8037;
    private int currentHealth;
    private int maxHealth;
    private int experience;
    private int friendship;
    private PersistentStatusContainer status;
    private TeraType teraType;
    private float scaleModifier = 1.0f;
    private final List<ElementalType> types = new ArrayList<>();
    private final MoveSet moveSet = new MoveSet();
    private final PokemonStats ivs = new PokemonStats();
    private final PokemonStats evs = new PokemonStats();

    public Pokemon() {
        for (Stats stat : Stats.values()) {
            ivs.set(stat, ThreadLocalRandom.current().nextInt(32));
            evs.set(stat, 0);
        }
    }

    public UUID getUuid() { return uuid; }
    public Species getSpecies() { return species; }
    public void setSpecies(Species species) { this.species = species; }
    public class_5250 getNickname() { return nickname; }
    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public boolean getShiny() { return shiny; }
    public void setShiny(boolean shiny) { this.shiny = shiny; }
    public Gender getGender() { return gender; }
    public Nature getNature() { return nature; }
    public Ability getAbility() { return ability; }
    public FormData getForm() { return form; }
    public class_1799 heldItemNoCopy$common() { return heldItem; }
    public int getCurrentHealth() { return currentHealth; }
    public int getMaxHealth() { return maxHealth; }
    public int getExperience() { return experience; }
    public PersistentStatusContainer getStatus() { return status; }
    public TeraType getTeraType() { return teraType; }
    public float getScaleModifier() { return scaleModifier; }
    public List<ElementalType> getTypes() { return types; }
    public MoveSet getMoveSet() { return moveSet; }
    public PokemonStats getIvs() { return ivs; }
    public PokemonStats getEvs() { return evs; }

    /**
     * The coercesSafely flag is ignored and the value is always clamped to 0 to 255; Cobblemon
     * clamps only when the flag is true and otherwise turns an out-of-range value away.
     */
    public void setFriendship(int friendship, boolean coercesSafely) {
        this.friendship = Math.max(0, Math.min(255, friendship));
    }

    /** No Pokemon is ever sent out into a world here, so there is nothing to bring back. */
    public void recall() {
    }

    public class_5250 getDisplayName(boolean showTitle) {
        return nickname != null ? class_2561.method_43470(nickname.getString()) : species.getTranslatedName();
    }

    public class_2487 saveToNBT(class_5455 registryAccess, class_2487 nbt) {
        nbt.putString("UUID", uuid.toString());
        nbt.putString("Species", species.showdownId());
        if (nickname != null) nbt.putString("Nickname", nickname.getString());
        nbt.putInt("Level", level);
        nbt.putBoolean("Shiny", shiny);
        nbt.putString("Gender", gender.name());
        nbt.putString("Nature", nature == null ? "" : nature.getName().toString());
        nbt.putString("Ability", ability == null ? "" : ability.getName());
        nbt.putString("Form", form == null ? "" : form.getName());
        nbt.putString("HeldItem", heldItem.method_7960() ? "" : class_7923.field_41178.method_10221(heldItem.method_7909()).toString());
        nbt.putInt("CurrentHealth", currentHealth);
        nbt.putInt("MaxHealth", maxHealth);
        nbt.putInt("Experience", experience);
        nbt.putInt("Friendship", friendship);
        nbt.putString("Status", status == null ? "" : status.getStatus().getName() + " " + status.getStatus().getShowdownName());
        nbt.putString("TeraType", teraType == null ? "" : teraType.type().getShowdownId());
        nbt.putFloat("ScaleModifier", scaleModifier);
        class_2487 typesNbt = new class_2487();
        for (int i = 0; i < types.size(); i++) typesNbt.putString(String.valueOf(i), types.get(i).getShowdownId());
        nbt.put("Types", typesNbt);
        class_2487 movesNbt = new class_2487();
        for (Move move : moveSet) movesNbt.putString(move.getName(), move.getType().getShowdownId());
        nbt.put("Moves", movesNbt);
        nbt.put("IVs", statsNbt(ivs));
        nbt.put("EVs", statsNbt(evs));
        return nbt;
    }

    public Pokemon loadFromNBT(class_5455 registryAccess, class_2487 nbt) {
        uuid = UUID.fromString(nbt.getString("UUID"));
        species = new Species(nbt.getString("Species"));
        nickname = nbt.contains("Nickname") ? class_2561.method_43470(nbt.getString("Nickname")) : null;
        level = nbt.getInt("Level");
        shiny = nbt.getBoolean("Shiny");
        gender = Gender.valueOf(nbt.getString("Gender"));
        String[] natureId = nbt.getString("Nature").split(":", 2);
        nature = natureId.length == 2 ? new Nature(class_2960.method_60655(natureId[0], natureId[1])) : null;
        ability = nbt.getString("Ability").isEmpty() ? null : new Ability(nbt.getString("Ability"));
        form = nbt.getString("Form").isEmpty() ? null : new FormData(nbt.getString("Form"));
        String item = nbt.getString("HeldItem");
        heldItem = item.isEmpty() ? class_1799.field_8037 : new class_1799(class_7923.field_41178.get(item));
        currentHealth = nbt.getInt("CurrentHealth");
        maxHealth = nbt.getInt("MaxHealth");
        experience = nbt.getInt("Experience");
        friendship = nbt.getInt("Friendship");
        String[] statusParts = nbt.getString("Status").split(" ", 2);
        String[] statusId = statusParts[0].split(":", 2);
        status = statusParts.length == 2
            ? new PersistentStatusContainer(new PersistentStatus(class_2960.method_60655(statusId[0], statusId[1]), statusParts[1]))
            : null;
        teraType = nbt.getString("TeraType").isEmpty() ? null : new TeraType(new ElementalType(nbt.getString("TeraType")));
        scaleModifier = nbt.getFloat("ScaleModifier");
        types.clear();
        class_2487 typesNbt = nbt.getCompound("Types");
        for (String key : typesNbt.getKeys()) types.add(new ElementalType(typesNbt.getString(key)));
        class_2487 movesNbt = nbt.getCompound("Moves");
        for (String name : movesNbt.getKeys()) moveSet.add(new Move(name, new ElementalType(movesNbt.getString(name))));
        readStats(nbt.getCompound("IVs"), ivs);
        readStats(nbt.getCompound("EVs"), evs);
        return this;
    }

    private static class_2487 statsNbt(PokemonStats stats) {
        class_2487 nbt = new class_2487();
        for (Map.Entry<Stat, Integer> entry : stats) nbt.putInt(entry.getKey().getShowdownId(), entry.getValue());
        return nbt;
    }

    private static void readStats(class_2487 nbt, PokemonStats stats) {
        for (Stats stat : Stats.values()) stats.set(stat, nbt.getInt(stat.getShowdownId()));
    }
}
